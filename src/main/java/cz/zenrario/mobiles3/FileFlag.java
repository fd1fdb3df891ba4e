/*
 * Integer flag constants in five groups: share modes, open modes, text/binary type, file attribute
 * bits, and three find steps numbered 0 to 2.
 */
package cz.zenrario.mobiles3;

final class FileFlag
{
	/**
	 * Share values fill bits 4 to 6 as one small field; 0x30 equals 0x10|0x20, so a single share
	 * value cannot be tested by one bit.
	 */
	public static final int shareCompat			= 0x0;
	public static final int shareExclusive		= 0x10;
	public static final int shareDenyWrite		= 0x20;
	public static final int shareDenyRead		= 0x30;
	public static final int shareDenyNone		= 0x40;
	
	/**
	 * Mode, type and share values use separate bits, so one of each can be OR-ed together, e.g.
	 * modeReadWrite|shareDenyWrite|typeBinary gives 0x8022.
	 */
	public static final int modeRead			= 0x0;
	public static final int modeWrite			= 0x1;
	public static final int modeReadWrite		= 0x2;
	public static final int modeNoInherit		= 0x80;
	public static final int modeCreate			= 0x1000;
	public static final int modeNoTruncate		= 0x2000;
	
	public static final int typeText			= 0x4000;
	public static final int typeBinary			= 0x8000;
	
	/**
	 * Attribute bits reuse values from the groups above, e.g. directory and shareExclusive are
	 * both 0x10, so they need a separate value.
	 */
	public static final int normal				= 0x0;
	public static final int readOnly			= 0x1;
	public static final int hidden				= 0x2;
	public static final int system				= 0x4;
	public static final int volume				= 0x8;
	public static final int directory			= 0x10;
	public static final int archive				= 0x20;
	
	public static final int FindFirst			= 0;
	public static final int FindNext			= 1;
	public static final int FindClose			= 2;
}
