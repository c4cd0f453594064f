package com.telvofen.ccxclientapi;

/**
 * <p>
 * This class represents a numeric value and the precision in which it is
 * represented.
 * </p>
 * <p>
 * Sources of input for the value and precision strings include end-user input,
 * a database, and a constant.
 * </p>
 * <p>
 * You construct a numeric object with
 * <code>new CcApiNumeric()</code>. You can set the object values with the
 * <code>setAmount</code>,
 * <code>setPrecision</code>, and
 * <code>setValue</code> methods. Strings cannot be null. "null" is a valid
 * string, but users should avoid defining strings that are spelled "null".
 * </p>
 *
 * @see         CcApiDocument
 */

public class CcApiNumeric {
  /**
   * Both fields stay null until set, and no setter accepts null, so once set a field never returns
   * to null.
   */
  private String amount    = null;
  private String precision = null;

  /**
   * CcApiNumeric() -- constructor
   */
  public CcApiNumeric() {
  }
  /**
   * CcApiNumeric() -- constructor that takes an amount and a precision.
   */
  public CcApiNumeric(String amount,
                                       String precision)
    throws CcApiBadValueException {
    setValue(amount, precision);
  }

  /**
   * equals() -- true if the other object has the same non-null amount and precision.
   */
  public boolean equals(Object object) {
    boolean identical = false;
    CcApiNumeric amount1, amount2;
    String   string1, string2;

    if (this == object) {
      identical = true;
    }
    else if (object != null) {
      if (getClass() == object.getClass()) {
        amount1 = this;
        amount2 = (CcApiNumeric) object;
        string1 = amount1.getAmount();
        string2 = amount2.getAmount();
        // A null amount makes the objects unequal even when the other's is null too; only the
        // identity check above treats an unset object as equal to itself.
        if ((string1 != null) &&
            (string1.equals(string2))) {
          string1 = amount1.getPrecision();
          string2 = amount2.getPrecision();
          if ((string1 != null) &&
              (string1.equals(string2))) {
            identical = true;
          }
        }
      }
    }
    return(identical);
  }

  /**
   * getAmount() -- returns the amount.
   */
  public String getAmount() {
    return(amount);
  }

  /**
   * getPrecision() -- returns the precision.
   */
  public String getPrecision() {
    return(precision);
  }

  /**
   * setAmount() -- sets the amount; throws CcApiBadValueException if it is null.
   */
  public void setAmount(String amount) 
    throws CcApiBadValueException {
    if (amount==null) {
      throw new CcApiBadValueException();
    }
    this.amount = amount;
  }

  /**
   * setPrecision() -- sets the precision; throws CcApiBadValueException if it is null.
   */
  public void setPrecision(String precision) 
    throws CcApiBadValueException {
    if (precision==null) {
      throw new CcApiBadValueException();
    }
    this.precision = precision;
  }

  /**
   * setValue() -- sets amount and precision; throws CcApiBadValueException if either is null.
   */
  public void setValue(String amount,
                       String precision) 
    throws CcApiBadValueException {
    // Both arguments are checked before either is stored, so a rejected call leaves the previous
    // amount and precision intact.
    if (amount==null) {
      throw new CcApiBadValueException();
    }
    else if (precision==null) {
      throw new CcApiBadValueException();
    }
    else {
      this.amount    = amount;
      this.precision = precision;
    }
  }

}
