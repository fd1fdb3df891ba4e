/*
 * Shows a read-only table of one product's details and its per-warehouse stock and prices. The
 * constructor only keeps the product and, when opened from a HeaderActivity, hooks that activity's
 * dismiss listener. onCreate adds fixed product rows first. It then reads the Config flag for
 * purchase prices and walks the Store rows, adding one block per warehouse with an empty separator
 * row before each. Service products get only the warehouse and group rows in each block. A
 * database failure shows an error while keeping any rows already added, and the last cursor is
 * always closed.
 */
package cz.zenrario.mobiles3;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DlgProdDetail extends Dialog
	{

		private Product prod = null;

	protected LayoutInflater mInflater = null;
		public DlgProdDetail(Context context, Product prod)
			{
				super(context);

			mInflater = getLayoutInflater();

				// The dismiss listener is attached only for a HeaderActivity context; any other
				// context leaves the dialog without one.
				if (context instanceof HeaderActivity)
						setOnDismissListener(((HeaderActivity)context).enableEDITSCANOnDismiss);

					this.prod = prod;

				}

			protected void onCreate(Bundle savedInstanceState)
				{
					super.onCreate(savedInstanceState);

					setContentView(R.layout.proddetail);

					// onCreate dereferences prod right away, so the product given to the
					// constructor must not be null.
					setTitle(prod.name);

				TableLayout table = (TableLayout)findViewById(R.id.table);

				table.addView(createTableRow(R.string.labelCode, prod.code));
				table.addView(createTableRow(R.string.labelCatalog, prod.catalog));
				table.addView(createTableRow(R.string.labelShort, prod.shortName));
				table.addView(createTableRow(R.string.labelMJ, prod.MJ));
				table.addView(createTableRow(R.string.labelBarCode, prod.barCode));

					if (prod.isService)
					{
						// An empty row serves as a visual separator before the type line.
						table.addView(createTableRow("", ""));
						table.addView(createTableRow(R.string.labelType, getContext().getString(R.string.labelProdService)));
				}

					Cursor cur = null;
					try
					{
						// Only the first Config row is read; if the table is empty, bShowPriceBuy
						// stays false and purchase prices are hidden.
						cur = DBase.db.rawQuery("SELECT ShowPriceBuy FROM Config", null);

						boolean bShowPriceBuy = false;
							if (cur.moveToFirst())
								bShowPriceBuy = DBase.getBool(cur, 0);

							// Closed here because cur is reassigned below, and the finally block
							// can close only the cursor it last holds.
							cur.close();

						// The product filter sits in the INNER JOIN condition, so Store rows
						// without a matching Stock are dropped. The LEFT JOIN keeps rows that have
						// no group, whose name then comes back null. The code below reads columns
						// by position: 0 stock name, 1 qty, 2 buy, 3 sell, 4 WithVat, 5 VAT rate,
						// 6 serials, 7 group name.
						String strQuery = String.format(
						"SELECT " +
						 "Stock.Name, " +
						 "Store.Qty, " +
						 "Store.PriceBuy, " +
						 "Store.PriceSell, " +
						 "Store.WithVat, " +
						 "Store.VatRate, " +
						 "Store.Serials, " +
						 "ProdGrp.Name " +
						 "FROM Store " +
						 "INNER JOIN Stock ON Store.ProdID = %d AND Store.StockID = Stock._id " +
						 "LEFT OUTER JOIN ProdGrp ON Store.ProdGrpID = ProdGrp._id AND Store.StockID = ProdGrp.StockID " +
						 "ORDER BY Stock.Name", prod.id);
							cur = DBase.db.rawQuery(strQuery, null);
							// With an empty result moveToFirst fails and isAfterLast is already
							// true, so the loop body never runs.
							cur.moveToFirst();
							while (!cur.isAfterLast())
							{
								table.addView(createTableRow("", ""));
								table.addView(createTableRow(R.string.labelStock, DBase.getString(cur, 0)));
								table.addView(createTableRow(R.string.labelGrp, DBase.getString(cur, 7)));
								if (!prod.isService)
								{
									table.addView(createTableRow(R.string.labelQty, GM.formatQty(DBase.getDouble(cur, 1)) + " " + prod.MJ));
									// The purchase price is always labelled as excluding VAT. With
									// dual currency, a second row shows the same value through
									// CoApp.formatCurr2Price.
									if (bShowPriceBuy)
									{
										table.addView(createTableRow(
											String.format("%s [%s]", getContext().getString(R.string.labelPriceBuy), CoApp.strCurSym1),
											String.format("%s %s", GM.formatQty(DBase.getDouble(cur, 2)), getContext().getString(R.string.labelWoVAT))));
							if (CoApp.bDualCurrency)
							{
										table.addView(createTableRow(
											String.format("%s [%s]", getContext().getString(R.string.labelPriceBuy), CoApp.strCurSym2),
											String.format("%s %s", CoApp.formatCurr2Price(DBase.getDouble(cur, 2)), getContext().getString(R.string.labelWoVAT))));
							}
									}
									// The VAT label of the selling price follows the row's WithVat
									// flag rather than a fixed choice.
									table.addView(createTableRow(
										String.format("%s [%s]", getContext().getString(R.string.labelPriceSell), CoApp.strCurSym1),
										String.format("%s %s", GM.formatQty(DBase.getDouble(cur, 3)), getContext().getString(DBase.getBool(cur, 4) ? R.string.labelInclVAT : R.string.labelWoVAT))));
							if (CoApp.bDualCurrency)
							{
									table.addView(createTableRow(
										String.format("%s [%s]", getContext().getString(R.string.labelPriceSell), CoApp.strCurSym2),
										String.format("%s %s", CoApp.formatCurr2Price(DBase.getDouble(cur, 3)), getContext().getString(DBase.getBool(cur, 4) ? R.string.labelInclVAT : R.string.labelWoVAT))));
							}
									table.addView(createTableRow(R.string.labelVATRate, GM.formatQty(DBase.getDouble(cur, 5), 0)));

									// Serial rows appear only for serial-tracked products with
									// non-empty Serials text. Three serials give one labelled row
									// followed by two rows with a blank label.
									if (prod.evSerial)
									{
										String strSerials = DBase.getString(cur, 6);
										if (!TextUtils.isEmpty(strSerials))
										{
										ArrayList<String> arrSerial = new ArrayList<String>();
												GM.splitToList(DBase.SEPARATOR_PDA, strSerials, arrSerial);
												for (int i = 0; i < arrSerial.size(); i++)
												{
												if (i == 0)
													table.addView(createTableRow(R.string.labelProdSerials, arrSerial.get(i)));
												else
													table.addView(createTableRow("", arrSerial.get(i)));
												}
										}
									}
								}
								cur.moveToNext();
						}

					}

					catch (Exception ex)
					{
						// Any exception from the query or row building ends the loop, and the rows
						// added so far stay visible.
						GM.ShowError(getContext(), R.string.errDbRead);
					}
					finally
					{
							// A failure while closing is swallowed so it cannot replace the error
							// already reported.
							try
							{
								if (cur != null)
									cur.close();
							}
							catch (Exception ex2) {}
						}

				}

		/**
		 * Resolves the label resource and delegates to the String overload.
		 */
		protected View createTableRow(int rowLabel, String rowValue)
				{
			return createTableRow(getContext().getString(rowLabel), rowValue);
				}

		protected View createTableRow(String rowLabel, String rowValue)
				{
					// The row is inflated without a parent, so the root layout attributes from XML
					// are dropped and addView applies the table's defaults.
					View row = mInflater.inflate(R.layout.rowtable, null);

					((TextView)row.findViewById(R.id.tvLabel)).setText(rowLabel);
					((TextView)row.findViewById(R.id.tvValue)).setText(rowValue);

					return row;
				}

	}
