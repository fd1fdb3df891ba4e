/*
 * Holds one employee row (id, name, password) from the Employee table. The int constructor and
 * load(int) query by _id and pass the cursor to load(Cursor), which copies the columns only when
 * the cursor sits on a row. Every load path calls reset first, so a missing row leaves id at
 * DBase.INVALID_ID and isValid false.
 */
package cz.zenrario.mobiles3;

import android.database.Cursor;

public class Employee 
{
    public int id;
    public String name;
    public String password;

    public Employee(Cursor set) 
    {
    	reset();
    	load(set);
    }
    
    public Employee(int id) 
    {
    	reset();
    	load(id);
    }
    
    public boolean isValid()
    {
    	return id != DBase.INVALID_ID;
    }
    
    public Employee()
    {
        reset();
    }
    
    public void reset()
    {
        id = DBase.INVALID_ID;
        name = "";
        password = "";
    }
    
    public void load(int id)
    {
    	reset();
    	Cursor set = null;
    	try {
    		set = DBase.db.rawQuery(String.format("SELECT * FROM Employee WHERE _id = %d",id), null);
            if ( set.moveToFirst() ) 
            	load(set);
    	} finally {
    		// Closes the cursor even if reading the row throws.
    		if ( set != null ) set.close();
    	}
    }
    
    public void load(Cursor set)
    {
        reset();
        if (set.isClosed()==true || set.isBeforeFirst()==true || set.isAfterLast()==true)
            return;
        id = DBase.getInt( set, "_id" );
        name = DBase.getString( set, "name" );
        password = DBase.getString( set, "pwd" );
    }
    
    public void copyFrom(Employee src)
    {
        // A null source clears this object instead of throwing.
        if ( src == null ) {
        	reset();
        	return;
        }
        id = src.id;
        name = src.name;
        password = src.password;
    }
    
    /**
     * Returns the name, so the default string form of an Employee shows it.
     */
    @Override
    public String toString()
    {
    	return name;
    }
}
