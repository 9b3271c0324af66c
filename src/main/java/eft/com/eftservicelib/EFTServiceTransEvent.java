package eft.com.eftservicelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * EFTServiceTransEvent is a class which extends class EFTServiceEvent, implements Parcelable and contains data which is specific to
 * a transaction. Most members are private and accessed via getter and setter methods.
 */
public class EFTServiceTransEvent extends EFTServiceEvent implements Parcelable
{

	/**
	 * the value of the default apay version
	 */
	final static int APAY_DEFAULT_VERSION_NUMBER = 3;
	
	/**
	 * the apay version number currently held, initialised to -1
	 */
	static int apayCurrentVersionNumber = -1;

	/**
	 * sendReceipt indicates whether a receipt should be automatically sent
	 * when payment service completes the transaction
	 */
	public byte sendReceipt;

	/**
	 * The double amounts are public and separate from the long amount. Nothing in this class
	 * converts between them.
	 */
	public String currencyCode;
	public double txAmount;
	public double cbAmount;
	public double vatAmount;
	public double extraAmount;
	private boolean onslip;

	/**
	 * The amount in base units (pence/cents)
	 */
	private long amount;

	/**
	 * The transaction type
	 */
	private String transType;

	/**
	 * The receipt number for a reversal transaction
	 *
	 */
	private long receiptNumberForReversal;

	/**
	 * The name of the application sending the request (originator)
	 *
	 */
	private String originatingAppName;

	/**
	 * A virtual TID allows the client to specify route
	 */
	private String virtualTid;

	/**
	 * A virtual MID allows the client to specify route
	 *
	 */
	private String virtualMid;

	/**
	 * A virtual name allows the client to specify route
	 *
	 */
	private String virtualName;

	/**
	 * Whether printing of slips is disabled
	 *
	 */
	private boolean disablePrinting = false;

	/**
	 * The flight reference
	 *
	 */
	private String flightReference;

	/**
	 * The date and time of the transaction
	 *
	 */
	private String dateTimeyyyyMMddhhmmss;

	/**
	 * Universal transaction identifier, used by some clients to read back the transaction in the payment service
	 *
	 */
	private String uti;

	/**
	 * The department id for a department on a multi-store/department merchant
	 *
	 */
	private String departmentId;

	/**
	 * The cashier id
	 *
	 */
	private String cashierId;

	/**
	 * The cashier password
	 *
	 */
	private String cashierPwd;

	/**
	 * A reference for card-not-present transactions
	 *
	 */
	private String reference;

	/**
	 * The gratuity or tip amount
	 *
	 */
	private long gratuityAmount;

	/**
	 * Boolean to control whether merchant receipt is printed
	 *
	 */
	private boolean merchantReceipt;

	/**
	 * Boolean to control whether cardholder receipt is printed
	 *
	 */
	private boolean cardholderReceipt;

	/**
	 * Used for X and Z report transactions to control whether the report is printed
	 *
	 */
	private boolean printReport;

	/**
	 * Used for executeTransactionReturnDataInResponse to control whether the receipt string is returned
	 *
	 */
	private boolean returnDataInResponse;

	/**
	 * Whether the transaction is submitted silently
	 *
	 */
	private boolean silentSubmitTrans;

	/**
	 * Version of apay ICD implemented
	 *
	 */
	private long msgVersion = APAY_DEFAULT_VERSION_NUMBER;
	
	/*** Two-tier Partner fields ***/
	
	/**
	 * Merchant store ID used for Partner mode
	 */
	private String merchantStoreId;

	/**
	 * Licence key used if acting as Partner
	 */
	private String licenseKey;

	/**
	 * Store key used if acting as Partner
	 */
	private String storeKey;
	
	/**
	 * Whether gratuity is permitted to be displayed by payment service
	 *
	 */
	private boolean gratuityDisplayed;

	/**
	 * EFTServiceTransEvent parameterised constructor
	 * @param eve EFTServiceEvent EventType
	 */
	public EFTServiceTransEvent(EventType eve)
	{
		// Leaves every transaction field at its Java default and msgVersion at
		// APAY_DEFAULT_VERSION_NUMBER (3).
		super(eve);
	}

	/**
	 * More parameterised constructor
	 *
	 * @param eve EFTServiceEvent EventType
	 * @param rtnResult boolean
	 * @param amount int
	 * @param transType String
	 * @param receiptNumberForReversal long
	 * @param originatingAppName String
	 * @param virtualTid String
	 * @param virtualMid String
	 * @param virtualName String
	 */
	public EFTServiceTransEvent(EventType eve, boolean rtnResult, int amount, String transType, long receiptNumberForReversal,
								String originatingAppName, String virtualTid, String virtualMid, String virtualName)
	{
		// Delegates with a gratuity of 0. The int amount widens to the long base-unit field.
		this(eve, rtnResult, amount, 0, transType, receiptNumberForReversal, originatingAppName, virtualTid, virtualMid,
				 virtualName);
	}


	/**
	 * More parameterised constructor
	 *
	 * @param eve EFTServiceEvent EventType
	 * @param rtnResult boolean
	 * @param amount int
	 * @param gratuityAmount long
	 * @param transType String
	 * @param receiptNumberForReversal long
	 * @param originatingAppName String
	 * @param virtualTid String
	 * @param virtualMid String
	 * @param virtualName String
	 */
	public EFTServiceTransEvent(EventType eve, boolean rtnResult, int amount, long gratuityAmount, String transType,
								long receiptNumberForReversal, String originatingAppName, String virtualTid, String virtualMid,
								String virtualName)
	{
		super(eve, rtnResult);
		this.amount = amount;
		this.gratuityAmount = gratuityAmount;
		this.transType = transType;
		this.receiptNumberForReversal = receiptNumberForReversal;
		this.originatingAppName = originatingAppName;
		this.virtualTid = virtualTid;
		this.virtualMid = virtualMid;
		this.virtualName = virtualName;
	}

	
	/**
	 * More parameterised constructor
	 *
	 * @param eve EFTServiceEvent EventType
	 * @param merchantStoreId String
	 * @param departmentId String
	 * @param licenseKey String
	 * @param storeKey String
	 */	
	public EFTServiceTransEvent(EventType eve, String merchantStoreId, String departmentId, String licenseKey, String storeKey)
	{
		// Only department and the partner fields are set; the amount stays 0. merchantStoreId,
		// licenseKey and storeKey go into a parcel only when msgVersion is 5 or more, so this
		// constructor sets msgVersion to 5.
		super(eve);
		msgVersion = 5;
		setMerchantStoreId(merchantStoreId);
		setDepartmentId(departmentId);
		setLicenseKey(licenseKey);
		setStoreKey(storeKey);
	}

	/**
	 * updateCurrentApayVersionNumber updates the static variable - only needs to be run once,
	 * later calls return the value already held
	 *
	 * @param context Context
	 * @return the value of apayCurrentVersionNumber
	 */
	public static int updateCurrentApayVersionNumber(Context context)
	{
		// The result is cached in a static for the whole process, with -1 meaning not yet worked
		// out. After the first call, a later call with a different context returns the cached
		// value without looking again.
		if(apayCurrentVersionNumber == -1)
		{
            try
            {
            	// A null context or package manager cannot look up the package, so the default (3)
            	// is used.
            	if(context == null)
            	{
            		apayCurrentVersionNumber = APAY_DEFAULT_VERSION_NUMBER;
            	}
            	else
            	if(context.getPackageManager() == null)
            	{
            		apayCurrentVersionNumber = APAY_DEFAULT_VERSION_NUMBER;
            	}
            	else
            	{
                	PackageInfo pInfo;
    				// Throws NameNotFoundException when the package is not installed. The catch
    				// below then uses the default (3).
    				pInfo = context.getPackageManager().getPackageInfo("eft.com.apay", 0);
                    if(pInfo == null)
                    {
                		apayCurrentVersionNumber = APAY_DEFAULT_VERSION_NUMBER;
                    }
                    else
                    {
                       // map the installed apay version code to the apay message version
                       int apayVersionCode = pInfo.versionCode;
                       // Version codes 1 to 2372 map to 1 (e.g. 2372 gives 1). Exactly 2373 maps
                       // to 2. Anything else, including 0, negatives and 2374 and above, falls
                       // through to the default 3.
                       if(apayVersionCode > 0 && apayVersionCode < 2373)
                       {
                    	   apayCurrentVersionNumber = 1;
                       }
                       else
                       if(apayVersionCode == 2373)
                       {
                    	   apayCurrentVersionNumber = 2;
                       }
                       else
                       {
                  		   apayCurrentVersionNumber = APAY_DEFAULT_VERSION_NUMBER;
                       }
                    }
            	}
			}
			catch (PackageManager.NameNotFoundException e)
			{
        		apayCurrentVersionNumber = APAY_DEFAULT_VERSION_NUMBER;
			}
		}
		// Both writeToParcel and the Parcel constructor gate fields on this static. If it is never
		// called, it stays at -1 and the version 2 and 3 fields are neither written nor read.
		return apayCurrentVersionNumber;
	}
	
	
	/**
	 * EFTServiceTransEvent Parcelable constructor
	 *
	 * @param source Parcel
	 */
	public EFTServiceTransEvent(Parcel source)
	{
		// The parent reads its own fields first, matching super.writeToParcel. The reads below
		// must keep exactly the order and types of writeToParcel, or every later field is misread.
		super(source);
		// Any exception ends reading at that point. Fields already read keep their values, and the
		// rest keep their defaults (false, 0, null, msgVersion 3).
		try
		{
			amount = source.readLong();
			transType = source.readString();
			receiptNumberForReversal = source.readLong();
			originatingAppName = source.readString();
			virtualTid = source.readString();
			virtualMid = source.readString();
			virtualName = source.readString();
			sendReceipt = source.readByte();
			currencyCode = source.readString();
			txAmount = source.readDouble();
			cbAmount = source.readDouble();
			vatAmount = source.readDouble();
			extraAmount = source.readDouble();
			// Booleans travel as a byte; any non-zero value reads as true.
			onslip = source.readByte() != 0;
			disablePrinting = source.readByte() != 0;
			flightReference = source.readString();
			dateTimeyyyyMMddhhmmss = source.readString();
			uti = source.readString();
			departmentId = source.readString();
			cashierId = source.readString();
			cashierPwd = source.readString();
			reference = source.readString();
			
			// present from apay version 2
			if (apayCurrentVersionNumber > 1)
			{
				// handle parcel dataAvail in case not present
				if(source.dataAvail() > 0)
					gratuityAmount = source.readLong();
				// A field missing at the end of an older sender's parcel keeps its default rather
				// than failing.
				if(source.dataAvail() > 0)
					merchantReceipt = source.readByte() != 0;
				if(source.dataAvail() > 0)
					cardholderReceipt = source.readByte() != 0;				
			}

			// present from apay version 3
			if (apayCurrentVersionNumber > 2)
			{
				// The version 3 gate uses the receiver's own static apayCurrentVersionNumber, not
				// a value sent in the parcel.
				if(source.dataAvail() > 0)
					printReport = source.readByte() != 0;
				if(source.dataAvail() > 0)
					returnDataInResponse = source.readByte() != 0;
				if(source.dataAvail() > 0)
					silentSubmitTrans = source.readByte() != 0;
				// msgVersion read here decides the two blocks below. If it is absent, or the
				// version 3 block is skipped, it stays 3, so the version 4 and 5 fields are not
				// read.
				if(source.dataAvail() > 0)
					msgVersion = source.readLong();				
			}
			
			// present from message version 4
			if (msgVersion >= 4)
			{
				// Needs msgVersion of 4 or more. gratuityDisplayed otherwise stays false.
				if(source.dataAvail() > 0)
					gratuityDisplayed = source.readByte() != 0;				
			}
			
			// present from message version 5
			if (msgVersion >= 5)
			{
				// Needs msgVersion of 5 or more. The partner strings otherwise stay null.
				if(source.dataAvail() > 0)
					merchantStoreId = source.readString();
				if(source.dataAvail() > 0)
					licenseKey = source.readString();
				if(source.dataAvail() > 0)
					storeKey = source.readString();
			}
		}
		catch(Exception e)
		{
			// ignore: trailing fields may be absent
		}

	}

	/**
	 * 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parent's fields go first; the Parcel constructor calls super(source) before reading
		// these.
		super.writeToParcel(dest, flags);
		// An exception stops writing part way. The parcel then holds only the fields written so
		// far, and nothing signals the caller.
		try
		{
			dest.writeLong(amount);
			dest.writeString(transType);
			dest.writeLong(receiptNumberForReversal);
			dest.writeString(originatingAppName);
			dest.writeString(virtualTid);
			dest.writeString(virtualMid);
			dest.writeString(virtualName);

			// sendReceipt is written as its raw byte value, unlike the booleans below, which are
			// encoded as 1 or 0.
			dest.writeByte(sendReceipt);
			dest.writeString(currencyCode);
			dest.writeDouble(txAmount);
			dest.writeDouble(cbAmount);
			dest.writeDouble(vatAmount);
			dest.writeDouble(extraAmount);
			dest.writeByte((byte) (onslip ? 1 : 0));
			dest.writeByte((byte) (disablePrinting ? 1 : 0));
			dest.writeString(flightReference);
			dest.writeString(dateTimeyyyyMMddhhmmss);
			dest.writeString(uti);
			dest.writeString(departmentId);
			dest.writeString(cashierId);
			dest.writeString(cashierPwd);
			dest.writeString(reference);
			
			// present from apay version 2
			if (apayCurrentVersionNumber > 1)
			{
				// Each conditional block here must use the same condition as its read in the
				// Parcel constructor. A field written under one condition and read under another
				// shifts every field after it.
				dest.writeLong(gratuityAmount);
				dest.writeByte((byte) (merchantReceipt ? 1 : 0));
				dest.writeByte((byte) (cardholderReceipt ? 1 : 0));
			}
			
			// present from apay version 3
			if (apayCurrentVersionNumber > 2)
			{
				dest.writeByte((byte) (printReport ? 1 : 0));
				dest.writeByte((byte) (returnDataInResponse ? 1 : 0));
				dest.writeByte((byte) (silentSubmitTrans ? 1 : 0));
				// msgVersion is only written inside this block. It still decides whether the
				// version 4 and 5 fields follow, even when this block was skipped.
				dest.writeLong(msgVersion);
			}
			
			// present from message version 4
			if (msgVersion >= 4)
			{
				dest.writeByte((byte) (gratuityDisplayed ? 1 : 0));
			}
			
			// present from message version 5
			if (msgVersion >= 5)
			{
				// The licence key and store key are written into the parcel as plain strings.
				dest.writeString(merchantStoreId);
				dest.writeString(licenseKey);
				dest.writeString(storeKey);
			}
		}
		catch(Exception e)
		{
			// ignore
		}
	}

	/**
	 * Android uses CREATOR to rebuild the object on the receiving side. The same static version
	 * gating applies there.
	 */
	public static final Parcelable.Creator<EFTServiceTransEvent> CREATOR = new Parcelable.Creator<EFTServiceTransEvent>()
													{
														@Override
														public EFTServiceTransEvent createFromParcel(Parcel source)
														{
															return new EFTServiceTransEvent(source);
														}

														@Override
														public EFTServiceTransEvent[] newArray(int size)
														{
															return new EFTServiceTransEvent[size];
														}
													};


	/**
	 * Getter for field sendReceipt
	 *
	 * @return The value of field sendReceipt, byte
	 */
	public byte getSendReceipt()
	{
		return sendReceipt;
	}

	/**
	 * Getter for field currencyCode
	 *
	 * @return The value of field currencyCode, String
	 */
	public String getCurrencyCode()
	{
		return currencyCode;
	}

	/**
	 * Getter for field txAmount
	 *
	 * @return The value of field txAmount, double
	 */
	public double getTxAmount()
	{
		return txAmount;
	}

	/**
	 * Getter for field cbAmount
	 *
	 * @return The value of field cbAmount, double
	 */
	public double getCbAmount()
	{
		return cbAmount;
	}

	/**
	 * Getter for field vatAmount
	 *
	 * @return The value of field vatAmount, double
	 */
	public double getVatAmount()
	{
		return vatAmount;
	}

	/**
	 * Getter for field extraAmount
	 *
	 * @return The value of field extraAmount, double
	 */
	public double getExtraAmount()
	{
		return extraAmount;
	}

	/**
	 * Getter for field onslip
	 *
	 * @return The value of field onslip, boolean
	 */
	public boolean isOnslip()
	{
		return onslip;
	}

	
	
	/**
	 * Getter for field amount, in pence
	 *
	 * @return The value of field amount, long
	 */
	public long getAmount()
	{
		return amount;
	}

	/**
	 * Getter for field receiptNumberForReversal
	 *
	 * @return The value of field receiptNumberForReversal, long
	 */
	public long getReceiptNumberForReversal()
	{
		return receiptNumberForReversal;
	}

	/**
	 * Getter for field transType
	 *
	 * @return The value of field transType, String
	 */
	public String getTransType()
	{
		return transType;
	}


	/**
	 * Getter for field originatingAppName
	 *
	 * @return The value of field originatingAppName, String
	 */
	public String getOriginatingAppName()
	{
		return originatingAppName;
	}

	
	
	/**
	 * Getter for field virtualTid
	 *
	 * @return The value of field virtualTid, String
	 */
	public String getVirtualTid()
	{
		return virtualTid;
	}

	/**
	 * Getter for field virtualMid
	 *
	 * @return The value of field virtualMid, String
	 */
	public String getVirtualMid()
	{
		return virtualMid;
	}

	/**
	 * Getter for field virtualName
	 *
	 * @return The value of field virtualName, String
	 */
	public String getVirtualName()
	{
		return virtualName;
	}

	/**
	 * Getter for field disablePrinting
	 *
	 * @return The value of field disablePrinting, boolean
	 */
	public boolean isDisablePrinting()
	{
		return disablePrinting;
	}

	/**
	 * Getter for field flightReference
	 *
	 * @return The value of field flightReference, String
	 */
	public String getFlightReference()
	{
		return flightReference;
	}

	/**
	 * Getter for field uti
	 *
	 * @return The value of field uti, String
	 */
	public String getUti()
	{
		return uti;
	}

	/**
	 * Getter for field departmentId
	 *
	 * @return The value of field departmentId, String
	 */
	public String getDepartmentId()
	{
		return departmentId;
	}

	/**
	 * Getter for field cashierId
	 *
	 * @return The value of field cashierId, String
	 */
	public String getCashierId()
	{
		return cashierId;
	}

	/**
	 * Getter for field cashierPwd
	 *
	 * @return The value of field cashierPwd, String
	 */
	public String getCashierPwd()
	{
		return cashierPwd;
	}

	/**
	 * Getter for field reference
	 *
	 * @return The value of field reference, String
	 */
	public String getReference()
	{
		return reference;
	}

	/**
	 * Getter for the dateTimeyyyyMMddhhmmss
	 *
	 * @return - The date and time of the transaction
	 */
	public String getDateTimeyyyyMMddhhmmss() {
		return dateTimeyyyyMMddhhmmss;
	}

	/**
	 * Getter for the gratuity amount (apay ver 2)
	 *
	 * @return - The gratuity amount
	 */
	public long getGratuityAmount() {
		return gratuityAmount;
	}

	/**
	 * Getter for field merchantReceipt (apay ver 2)
	 *
	 * @return The value of field merchantReceipt, boolean
	 */
	public boolean isMerchantReceipt() {
		return merchantReceipt;
	}

	/**
	 * Getter for field cardholderReceipt (apay ver 2)
	 *
	 * @return The value of field cardholderReceipt, boolean
	 */
	public boolean isCardholderReceipt() {
		return cardholderReceipt;
	}

	/**
	 * Getter for field printReport (Value indicates whether a print report request arrived within the intent)
	 *
	 * @return The value of the boolean printReport
	 */
	public boolean isPrintReport() {
		return printReport;
	}

	/**
	 * Getter for field returnDataInResponse (Value indicates whether return receipt data required in execute transaction response)
	 *
	 * @return The value of the boolean returnDataInResponse
	 */
	public boolean isReturnDataInResponse() {
		return returnDataInResponse;
	}

	/**
	 * Getter for field silentSubmitTrans
	 *
	 * @return The value of the boolean silentSubmitTrans
	 */
	public boolean isSilentSubmitTrans() {
		return silentSubmitTrans;
	}

	/**
	 * Getter for field msgVersion
	 *
	 * @return The value of the field msgVersion
	 */
	public long getMsgVersion() {
		return msgVersion;
	}

	/**
	 * Getter for field merchantStoreId
	 *
	 * @return The value of the field merchantStoreId
	 */
	public String getMerchantStoreId() {
		return merchantStoreId;
	}

	/**
	 * Getter for field licenseKey
	 *
	 * @return The value of the field licenseKey
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Getter for field storeKey
	 *
	 * @return The value of the field storeKey
	 */
	public String getStoreKey() {
		return storeKey;
	}

	/**
	 * Getter for field gratuityDisplayed
	 *
	 * @return The value of field gratuityDisplayed, boolean
	 */
	public boolean isGratuityDisplayed() {
		return gratuityDisplayed;
	}
		
	// Setters
	
	
	/**
	 * Setter method for field sendReceipt
	 *
	 * @param sendReceipt byte
	 */
	public void setSendReceipt(byte sendReceipt)
	{
		this.sendReceipt = sendReceipt;
	}

	public void setCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
	}

	public void setTxAmount(double txAmount)
	{
		this.txAmount = txAmount;
	}

	public void setCbAmount(double cbAmount)
	{
		this.cbAmount = cbAmount;
	}

	public void setVatAmount(double vatAmount)
	{
		this.vatAmount = vatAmount;
	}

	public void setExtraAmount(double extraAmount)
	{
		this.extraAmount = extraAmount;
	}

	public void setOnslip(boolean onslip)
	{
		this.onslip = onslip;
	}


	/**
	 * Base units, e.g. 12.50 in the currency is passed as 1250.
	 */
	public void setAmount(long amount)
	{
		this.amount = amount;
	}


	public void setReceiptNumberForReversal(long receiptNumberForReversal) {
		this.receiptNumberForReversal = receiptNumberForReversal;
	}

	public void setTransType(String transType)
	{
		this.transType = transType;
	}

	/**
	 * Setter for field originatingAppName
	 *
	 * @param originatingAppName String
	 */
	public void setOriginatingAppName(String originatingAppName)
	{
		this.originatingAppName = originatingAppName;
	}

	/**
	 * Setter for field virtualTid
	 *
	 * Allows routing to a specific host
	 */
	public void setVirtualTid(String virtualTid)
	{
		this.virtualTid = virtualTid;
	}

	/**
	 * Setter for field virtualMid
	 *
	 * Allows routing to a specific host
	 */
	public void setVirtualMid(String virtualMid)
	{
		this.virtualMid = virtualMid;
	}

	/**
	 * Setter for field virtualName
	 *
	 * Allows routing to a specific host
	 */
	public void setVirtualName(String virtualName)
	{
		this.virtualName = virtualName;
	}

	/**
	 * Setter for field disablePrinting

	 * Allows preventing printing even if printer is configured
	 */
	public void setDisablePrinting(boolean disablePrinting)
	{
		this.disablePrinting = disablePrinting;
	}

	/**
	 * Setter for dateTimeyyyyMMddhhmmss parameter
	 *
	 * @param dateTimeyyyyMMddhhmmss - The date and time of the transaction
	 */
	public void setDateTimeyyyyMMddhhmmss(String dateTimeyyyyMMddhhmmss) {
		this.dateTimeyyyyMMddhhmmss = dateTimeyyyyMMddhhmmss;
	}

	/**
	 * Setter for field flightReference
	 *
	 * @param flightReference String
	 *
	 */
	public void setFlightReference(String flightReference)
	{
		this.flightReference = flightReference;
	}

	/**
	 * Setter for field uti
	 *
	 * @param uti String
	 *
	 */
	public void setUti(String uti)
	{
		this.uti = uti;
	}


	/**
	 * Setter for field departmentId
	 *
	 * @param departmentId String department id
	 *
	 */
	public void setDepartmentId( String departmentId )
	{
		this.departmentId = departmentId;
	}

	/**
	 * Setter for field gratuityDisplayed
	 *
	 * @param displayed boolean
	 */
	public void setGratuityDisplayed( boolean displayed )
	{
		gratuityDisplayed = displayed;
	}	

	
	
	/**
	 * Setter for field merchantStoreId
	 *
	 * @param msid String
	 */
	public void setMerchantStoreId( String msid )
	{
		merchantStoreId = msid;
	}
	
	/**
	 * Setter for field licenseKey
	 *
	 * @param lkey String
	 */
	public void setLicenseKey( String lkey )
	{
		licenseKey = lkey;
	}	

	/**
	 * Setter for field storeKey
	 *
	 * @param skey String
	 */
	public void setStoreKey( String skey )
	{
		storeKey = skey;
	}	
	

	/**
	 * setter for field gratuityAmount
	 * @param gratuityAmount long
	 */
	public void setGratuityAmount(long gratuityAmount) {
		// Parcelled only when apayCurrentVersionNumber is above 1.
		this.gratuityAmount = gratuityAmount;
	}

	/**
	 * setter for field merchantReceipt (Boolean to control whether merchant receipt is printed)
	 * @param merchantReceipt boolean
	 */
	public void setMerchantReceipt(boolean merchantReceipt) {
		this.merchantReceipt = merchantReceipt;
	}

	/**
	 * setter for field cardholderReceipt (Boolean to control whether cardholder receipt is printed)
	 * @param cardholderReceipt boolean
	 */
	public void setCardholderReceipt(boolean cardholderReceipt) {
		this.cardholderReceipt = cardholderReceipt;
	}

	/**
	 * setter for field reference
	 * @param reference String
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * setter for field cashierId
	 * @param cashierId String
	 */
	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}

	/**
	 * setter for field cashierPwd
	 * @param cashierPwd String
	 */
	public void setCashierPwd(String cashierPwd) {
		this.cashierPwd = cashierPwd;
	}

	/**
	 * setter for field printReport (Used for X and Z report transactions to control whether the report is printed)
	 * @param printReport boolean
	 */
	public void setPrintReport(boolean printReport) {
		this.printReport = printReport;
	}

	/**
	 * setter for field returnDataInResponse (Used for executeTransactionReturnDataInResponse to control whether the receipt string is returned)
	 * @param returnDataInResponse boolean
	 */
	public void setReturnDataInResponse(boolean returnDataInResponse) {
		this.returnDataInResponse = returnDataInResponse;
	}

	/**
	 * setter for field silentSubmitTrans
	 * @param silentSubmitTrans boolean
	 */
	public void setSilentSubmitTrans(boolean silentSubmitTrans) {
		this.silentSubmitTrans = silentSubmitTrans;
	}

	/**
	 * setter for field msgVersion (Version of apay ICD implemented)
	 * @param msgVersion long
	 */
	public void setMsgVersion(long msgVersion) {
		// Values of 4 or more add gratuityDisplayed to the parcel, and 5 or more add the partner
		// fields. msgVersion itself is only parcelled when apayCurrentVersionNumber is above 2.
		this.msgVersion = msgVersion;
	}
}
