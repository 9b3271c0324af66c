/*
 * Holds one transaction history record and passes it between Android components as a Parcelable.
 * writeToParcel writes all ten fields in a fixed order, and the Parcel constructor reads them back
 * in that same order, so the two methods must always change together. CREATOR rebuilds records
 * from a parcel. The getters and setters only return or assign fields, with no checks.
 */
package eft.com.eftservicelib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HistoryTransResult is a class which contains the date/time, receipt number, and
 * additional receipt information for a card transaction.
 */
public class HistoryTransResult implements Parcelable {

    /**
     * These defaults hold only for objects made with the no-argument constructor; the Parcel
     * constructor overwrites them with whatever was written, including null.
     */
    String transType = "SALE_AUTO";
    String transApproved = "APPROVED";
    long transAmount;
    String transDate;
    String transPan;
    String rnn;
    int receiptNo;
    String pid;
    String cvmMethod;
    String currency;

    /**
     * The read order must match writeToParcel exactly, because parcel reads are positional: a
     * field added in one method but not the other would shift every later read.
     */
    public HistoryTransResult(Parcel in) {
        transType = in.readString();
        transApproved = in.readString();
        transAmount = in.readLong();
        transDate = in.readString();
        transPan = in.readString();
        rnn = in.readString();
        receiptNo = in.readInt();
        pid = in.readString();
        cvmMethod = in.readString();
        currency = in.readString();
    }

    /**
     * The other fields start at Java's zero or null values until their setters are called.
     */
    public HistoryTransResult()
    {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transType);
        dest.writeString(transApproved);
        dest.writeLong(transAmount);
        dest.writeString(transDate);
        dest.writeString(transPan);
        dest.writeString(rnn);
        // receiptNo is written as an int, so the constructor must read it with readInt at this
        // same position.
        dest.writeInt(receiptNo);

        dest.writeString(pid);
        dest.writeString(cvmMethod);
        dest.writeString(currency);
    }

    /**
     * createFromParcel hands off to the Parcel constructor, and newArray only allocates an array
     * whose slots are all null.
     */
    public static final Parcelable.Creator<HistoryTransResult> CREATOR = new Parcelable.Creator<HistoryTransResult>() {
        public HistoryTransResult createFromParcel(Parcel in) {
            return new HistoryTransResult(in);
        }

        public HistoryTransResult[] newArray(int size) {
            return new HistoryTransResult[size];
        }
    };


    public String getTransType() {
        return transType;
    }

    public String getTransApproved() {
        return transApproved;
    }

    public long getTransAmount() {
        return transAmount;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransPan() {
        return transPan;
    }

    public String getRnn() {
        return rnn;
    }

    public int getReceiptNo() {
        return receiptNo;
    }

    public String getPid() {
        return pid;
    }

    public String getCvmMethod() {
        return cvmMethod;
    }

    public String getCurrency() {
        return currency;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setTransApproved(String transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransAmount(long transAmount) {
        this.transAmount = transAmount;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransPan(String transPan) {
        this.transPan = transPan;
    }

    public void setRnn(String rnn) {
        this.rnn = rnn;
    }

    public void setReceiptNo(int receiptNo) {
        this.receiptNo = receiptNo;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setCvmMethod(String cvmMethod) {
        this.cvmMethod = cvmMethod;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }


}
