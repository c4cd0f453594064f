package com.telvofen.ccxclientapi;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides supporting functionality for reading and writing data of the variant type.
 * Only the Client API package has access.
 */
class Data
{    
    ///<summary>The type of the data.</summary>
    private int type;

    
    ///<summary>The value of the data.</summary>
    private Object value;


    /**
     * Basic ctor sets the type to 0 and the value to null.
     */
    protected Data()
    {
        // Type and value must stay paired: equals casts the value by this type code, so a value of
        // another class throws ClassCastException there.
        this.type = CcApiRecord.Cv_Type_Undefined;
        value = null;
    } // ~Data

    
    /**
     * Ctor to initialize the value.
     * 
     * @param valueToSet The value to assign to this data object.
     * 
     * @param typeToSet The CcApi simple type.
     */
    protected Data(Object valueToSet, int typeToSet)
    {
        value = valueToSet;
        type = typeToSet;
    } // ~Data


    /**
     * Compares the given object to this object and returns
     * true if they are equal or false if they are not.
     * 
     * @param o The object to compare.
     * 
     * @return True or false indicating equality.
     */
    public boolean equals (Object o)
    {
        boolean isEqual = false;
        
        // Runtime classes are compared rather than using instanceof, so a subclass instance is
        // never equal to a plain Data.
        if ((o == null) || (getClass() != o.getClass()))
        {
             isEqual = false;
             
        } else {

            Data d = (Data) o;
            // Check only if of the same type.
            if (getType() == d.getType())
            {
                // Check each value of a supported type relying on the implementation
                // of the wrapped objects for a deep comparison; unsupported types
                // are never equal.
                switch(type)
                {
                    case CcApiRecord.Cv_Type_NumericA:
                        // Delegates to CcApiNumeric.equals; the other value is passed without a
                        // cast.
                        isEqual = ((CcApiNumeric) getValue()).equals(d.getValue());
                        break;
                        
                    case CcApiRecord.Cv_Type_S32:
                        // Both values are unboxed, so a null value on either side throws
                        // NullPointerException instead of comparing.
                        isEqual = ((Integer) getValue()).compareTo((Integer) d.getValue()) == 0;
                        break;

                    // These four types all hold strings and compare by exact character content, so
                    // case matters.
                    case CcApiRecord.Cv_Type_StringA:
                    case CcApiRecord.Cv_Type_DateTimeA:
                    case CcApiRecord.Cv_Type_ExpirationDateA:
                    case CcApiRecord.Cv_Type_StartDateA:
                        isEqual = ((String) getValue()).compareTo((String) d.getValue()) == 0;
                        break;

                    case CcApiRecord.Cv_Type_Map :
                        {
                        
                        // Map values hold a Record, and its live vector is compared, so element
                        // order matters as well as content.
                        Vector v1 = ((Record) getValue()).getVector();
                        Vector v2 = ((Record) d.getValue()).getVector();
                    
                        if ((v1 == null) || (v2 == null))
                        {
                            isEqual = (v1 == v2);  // Same if both null.
                            
                        } else if (v1.size() == v2.size()) {
                        
                            // Walk both lists together and compare each pair of records.
                            Enumeration e1 = v1.elements();
                            Enumeration e2 = v2.elements();

                            isEqual = true;                            
                            
                            // The sizes are equal, so e2 has an element whenever e1 does. The loop
                            // stops at the first unequal pair.
                            while (e1.hasMoreElements() && isEqual)
                            {
                                CcApiRecord record1 = (CcApiRecord) e1.nextElement();
                                CcApiRecord record2 = (CcApiRecord) e2.nextElement();
                                
                                // Set flag to return result of all objects.                
                                isEqual = record1.equals(record2);
                            }
                        } else {
                            isEqual = false;
                        }
                        
                        break;
                        }

                    case CcApiRecord.Cv_Type_MoneyA :
                        isEqual = ((CcApiMoney) getValue()).equals(d.getValue());
                        break;

                    // Any type not listed above is never equal, even when an object is compared
                    // with itself.
                    default:
                        // Do nothing by falling through to the return and returning false.
                        break;
                }
            }
        }
        
        // Return the result
        return isEqual;
        
    } // ~equals


    /**
     * Gets the CcApi type for this object.
     * 
     * @return the CcApi type of this data object.
     */
    protected int getType()
    {
        return type;
       
    } // ~getType


    /**
     * Gets the value of this object.
     * 
     * @return the value of this data object.
     */
    protected Object getValue()
    {
        return value;
       
    } // ~getValue


    /**
     * Sets the data object to the given value and type.
     * 
     * @param valueToSet the value of the data object.
     * 
     * @param typeToSet the CcApi simple type.
     */
    protected void setValue(Object valueToSet, int typeToSet)
    {
        value = valueToSet;
        // Type and value are replaced together. Callers must pass a value whose class matches the
        // type for equals to work.
        type = typeToSet;
       
    } // ~setValue


} // ~Data
