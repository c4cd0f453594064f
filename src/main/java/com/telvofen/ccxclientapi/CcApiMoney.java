package com.telvofen.ccxclientapi;

/**
 * <p>
 * This class represents a monetary value and the type of currency in which it
 * is denominated.
 * </p>
 * <p>
 * Sources of input for the value and currency strings include end-user input,
 * a database, a constant, and so on.
 * </p>
 * <p>
 * You construct a money object with <code>new CcApiMoney()</code>. You can set
 * the object values with the <code>setAmount</code>, <code>setCurrency</code>,
 * and <code>setValue</code> methods. Strings cannot be null.
 * "null" is a valid string, but users should avoid defining strings that are
 * spelled "null".
 * </p>
 *
 * @see         CcApiDocument
 */

public class CcApiMoney {
  /**
   * Both fields stay null until set, and no setter accepts null, so once set a field never returns
   * to null.
   */
  private String amount   = null;
  private String currency = null;

  /**
   * CcApiMoney() -- constructor
   */
  public CcApiMoney() {
  }
  /**
   * CcApiMoney() -- constructor that takes an amount and a currency
   */
  public CcApiMoney(String amount,
                                     String currency)
    throws CcApiBadValueException {
    setValue(amount, currency);
  }

  /**
   * equals() -- true if the other object has the same non-null amount and currency.
   */
  public boolean equals(Object object) {
    boolean identical = false;
    CcApiMoney amount1, amount2;
    String  string1, string2;

    if (this == object) {
      identical = true;
    }
    else if (object != null) {
      if (getClass() == object.getClass()) {
        amount1 = this;
        amount2 = (CcApiMoney) object;
        string1 = amount1.getAmount();
        string2 = amount2.getAmount();
        // A null amount makes the objects unequal even when the other's is null too; only the
        // identity check above treats an unset object as equal to itself.
        if ((string1 != null) &&
            (string1.equals(string2))) {
          string1 = amount1.getCurrency();
          string2 = amount2.getCurrency();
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
   * getCurrency() -- returns the currency.
   */
  public String getCurrency() {
    return(currency);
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
   * setCurrency() -- sets the currency; throws CcApiBadValueException if it is null.
   */
  public void setCurrency(String currency)
    throws CcApiBadValueException {
    if (currency==null) {
      throw new CcApiBadValueException();
    }
    this.currency = currency;
  }

  /**
   * setValue() -- sets amount and currency; throws CcApiBadValueException if either is null.
   */
  public void setValue(String amount,
                       String currency)
    throws CcApiBadValueException {
    // Both arguments are checked before either is stored, so a rejected call leaves the previous
    // amount and currency intact.
    if (amount==null) {
      throw new CcApiBadValueException();
    }
    else if (currency==null) {
      throw new CcApiBadValueException();
    }
    else {
      this.amount   = amount;
      this.currency = currency;
    }
  }
}
