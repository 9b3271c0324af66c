package eft.com.eftservicelib;

/**
 * EFTServiceTransResult is a class which contains the results of the transaction, including
 * whether it was approved, the receipt number and the amount.
 */
public class EFTServiceTransResult
{

	/**
	 * Whether the transaction was approved.
	 *
	 */
	boolean approved;

	/**
	 * The receiptNumber of the transaction.
	 *
	 */
	Integer receiptNumber;

	/**
	 * A retrieval reference for authorised card transactions
	 *
	 */
	String rrn;

	/**
	 * The amount of the transaction.
	 *
	 */
	private long amount;

	/**
	 * The transType String value of the transaction
	 *
	 */
	private String transType;

	/**
	 * The reference String value of the transaction
	 *
	 */
	private String reference;


	/**
	 * @return the approved
	 */
	public boolean isApproved() {
		// False until set, since approved has no initial value.
		return approved;
	}

	/**
	 * @return the receiptNumber
	 */
	public Integer getReceiptNumber() {
		// May be null when no receipt number was set. Unboxing it to int then throws
		// NullPointerException.
		return receiptNumber;
	}

	/**
	 * @return the rrn
	 */
	public String getRrn() {
		return rrn;
	}

	/**
	 * @return the amount
	 */
	public long getAmount() {
		return amount;
	}

	/**
	 * @return the transType
	 */
	public String getTransType() {
		return transType;
	}

	/**
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * @param approved the approved to set
	 */
	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	/**
	 * @param receiptNumber the receiptNumber to set
	 */
	public void setReceiptNumber(Integer receiptNumber) {
		// Accepts null. approved, receiptNumber and rrn are package-private, so code in this
		// package can also set them directly.
		this.receiptNumber = receiptNumber;
	}

	/**
	 * @param rrn the rrn to set
	 */
	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(long amount) {
		// A plain long with no conversion or range check.
		this.amount = amount;
	}

	/**
	 * @param transType the transType to set
	 */
	public void setTransType(String transType) {
		this.transType = transType;
	}

	/**
	 * @param reference the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}



}
