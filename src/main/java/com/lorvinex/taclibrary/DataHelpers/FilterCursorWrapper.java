/*
 * Shows only those rows of a wrapped cursor whose text in one column contains a filter string,
 * ignoring case. index maps each filtered position to a row of the wrapped cursor, count is the
 * number of matches and pos is the current filtered position. Every move method goes through
 * moveToPosition, which translates the position through index. setFilter rebuilds the mapping on
 * the same cursor, and an empty filter maps every row to itself.
 */
package com.lorvinex.taclibrary.DataHelpers;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FilterCursorWrapper extends CursorWrapper { 
	private String          filter;      
	private int[] 			index; 
	private int             column; 
	private int             count = 0; 
	private int             pos = 0; 
	
	/**
	 * Example: rows "Apple", "bread" and "Grape" with filter "AP" give index [0, 2] and count 2,
	 * so position 1 reads row 2. Null column values never match.
	 */
	public FilterCursorWrapper(Cursor cursor, String filter, int column) {     
		super(cursor);     
		this.filter = filter.toLowerCase();     
		this.column = column;
		
	    if (!this.filter.isEmpty()) {     
		    count = super.getCount();  
		    // The array is sized for every row; after filtering only the first count entries are
		    // used.
		    index = new int[count];  
		    for (int i = 0 ; i < count ; i++){  
		    	super.moveToPosition(i);   
		    	String lText = this.getString(column);
		        if (lText != null && this.getString(column).toLowerCase().contains(this.filter))  
		        	index[pos++]=i;   
		    }  
		    count = pos;  
		    pos = 0;  
		    super.moveToFirst();  
	    } else {  
	    	count = super.getCount();  
	    	index = new int[count];  
	    	  
	    	for (int i = 0 ; i < count ;i++) index[i]=i;   
	    }  
	}     

	@Override     
	public boolean move(int offset) {  
	    return moveToPosition(pos + offset);  
	}  

	@Override     
	public boolean moveToNext() {  
	    return moveToPosition(pos + 1);  
	}  

	@Override     
	public boolean moveToPrevious() {  
	    return moveToPosition(pos - 1);  
	}  

	@Override     
	public boolean moveToFirst() {  
	    return moveToPosition(0);  
	}  

	@Override     
	public boolean moveToLast() {  
	    return moveToPosition(count - 1);  
	}  

	@Override     
	public boolean moveToPosition(int position) {  
	    // Out-of-range positions return false without moving. pos changes only when the wrapped
	    // cursor really moves, so getPosition stays on the last valid row.
	    if (position < count && position >= 0){  
	    	boolean lMoved = super.moveToPosition(index[position]);
	    	if (lMoved) pos = position;
	    	return lMoved;  
	    } else  
	    	return false;  
	}  

	@Override     
	public int getCount() {  
	    return count;  
	}  

	@Override     
	public int getPosition() {  
	    return pos;  
	}  

	/**
	 * Resets pos to 0 and rebuilds the index from the full wrapped cursor, so a new filter is not
	 * narrowed by the previous one.
	 */
	public void setFilter(String filter){  
	    this.filter = filter.toLowerCase();  
	    
		if (!this.filter.isEmpty()) {     
			count = super.getCount();  
			index = new int[count];  
			pos = 0;
			for (int i = 0 ; i < count ; i++){  
				super.moveToPosition(i);   
				// Normalize Persian yeh and keheh to their Arabic forms before comparing
		        String lSearchStr = this.filter.replace("\u06cc", "\u064a").replace("\u06a9", "\u0643");
		        String lText      = this.getString(column);
		        if (lText == null) continue;
		        String lSentence  = lText.toLowerCase();
		        String lSentence1 = lSentence.replace("\u06cc", "\u064a").replace("\u06a9", "\u0643");
				if ( lSentence1.contains(lSearchStr))
		        	index[pos++]=i;   
		    }  
			count = pos;  
			pos = 0;  
			super.moveToFirst();  
	    } else {  
	    	count = super.getCount();  
	    	index = new int[count];  
	    	  
	    	for (int i = 0 ; i < count ;i++) index[i]=i;   
	    }  
	}  

	public String getFilter(){  
	    return this.filter;  
	}  
}
