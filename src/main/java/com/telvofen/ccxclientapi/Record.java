package com.telvofen.ccxclientapi;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Wraps a Vector of CcApiRecord with one navigation cursor, shared by getFirstRecord and
 * getNextRecord.
 */
class Record
{    
    ///<summary>The underlying objects in a list.</summary>
    private Vector records;
    
    ///<summary>Index value used internally to navigate between items 
    ///in the list.</summary>
    private int index = 0;


    /**
     * Ctor Empty that just sets up the vector
     * container.
     */
    protected Record()
    {
        // Create the list it will be empty initially
        records = new Vector();
    } // ~Record
    

    /**
     * Adds a record to the list.
     * 
     * @param record The record to add to the list.
     */
    protected void add(CcApiRecord record)
    {
        // Appends in order and allows duplicates. Data equality depends on this order.
        records.add(record);
    } // ~add
    

    /**
     * Gets an enumeration of all the objects in the vector.
     * 
     * @return the enumerator for the list of records. 
     */
    protected Enumeration elements()
    {
        return records.elements();
    } // ~elements


    /**
     * Gets the value at the indicated position.
     * 
     * @param position The position where to find the value.
     * 
     * @return The value at the given position, 
     * this can be a value of null.
     */
    protected CcApiRecord get(int position)
    {
        // An out-of-range position throws from Vector.get, and the navigation cursor is not moved.
        return ((CcApiRecord) records.get(position));
    } // ~get


    /**
     * Gets the first record of the list.
     * 
     * @return The first record in the list or null of
     * there are no records in the list.
     */
    protected CcApiRecord getFirstRecord()
    {
        CcApiRecord obj = null;
        
        // Set the internal index value for a new list enumeration.
        index = 0;
        
        // Obtain the object returned to the user and get the first
        //  object but only if there are objects to return.
        if (index < records.size()) 
        {
            obj = (CcApiRecord) records.get(index);
            // The cursor is now 1, so the next getNextRecord call returns the second record.
            index++;
        }
        
        // Return the object to the user for processing.
        return obj;
    } // ~getFirstRecord
    

    /**
     * Gets the index of the next record to be returned.
     * 
     * @return The current navigation index.
     */
    protected int getIndex()
    {
        // The position of the record the next getNextRecord call returns. It equals size() once
        // the list is exhausted.
        return index;

    } // ~getIndex


    /**
     * Gets the next record from the list.
     * 
     * @return The next record in the list of null if 
     * no more records.
     */
    protected CcApiRecord getNextRecord()
    {
        CcApiRecord obj = null;
        
        // Obtain the object returned to the user and get the next
        //  object but only if there are objects to return.
        if (index < records.size()) 
        {
            // Without getFirstRecord first, this continues from wherever the last pass stopped.
            // With a single cursor, two interleaved walks disturb each other.
            obj = (CcApiRecord) records.get(index);
            index++;
        }
        // Return the object to the user for processing.
        return obj;
    } // ~getNextRecord


    /**
     * Returns the current vector containing the records.
     * 
     * @return The list of records wrapped in a vector.
     */
    protected Vector getVector()
    {
        // The live vector, not a copy. Later adds show up here and in elements().
        return records;
    } // ~getVector
        

    /**
     * Gets the size of the list.
     * 
     * @return The size of the list, 0 if empty.
     */
    protected int size()
    {
        return records.size();
    } // ~size

} // ~Record
