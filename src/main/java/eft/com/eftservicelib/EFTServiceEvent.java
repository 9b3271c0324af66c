/*
 * Carries an event type and a return-result flag between processes as a Parcelable. writeToParcel
 * writes the type's ordinal, or -1 for none, and then the flag as a byte. The Parcel constructor
 * and CREATOR read them back in that same order.
 */
package eft.com.eftservicelib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * EFTServiceEvent is the base of the events sent between the apps and the payment service. It
 * carries the event type and whether a result is to be returned.
 */
public class EFTServiceEvent implements Parcelable
{
	/**
	 * The type of a request or service event
	 */
	public enum EventType
	{
		/**
		 * The wire form is the constant's ordinal, so both sides need this same order; inserting
		 * or reordering constants changes which event a peer reads, e.g. ordinal 2 means
		 * QUERY_TRANS only while it stays third.
		 */
		RUN_TRANS,
		RUN_TRANS_SILENT,
		QUERY_TRANS,
		CANCEL_TRANS,
		REPRINT_TRANS,
		QUERY_BATCH_COUNT,
		SUBMIT_TRANS,
		HISTORY_REPORT,
		X_REPORT,
		Z_REPORT,
		ACTIVATE_TERMINAL,
		DEACTIVATE_TERMINAL,
		AUTO_REBOOT,
		AUTO_REC,
		AUTO_START,
		BATCH_UPLOAD,
		AIRPLANE_BATCH_UPLOAD,
		CLEAR_DATABASE
	}

	private EventType eventType;

	/**
	 * Whether the sender wants a result back
	 */
	private boolean rtnResult;

	public EFTServiceEvent(EventType eventType)
	{
		this(eventType, false);
	}

	public EFTServiceEvent(EventType eventType, boolean rtnResult)
	{
		this.eventType = eventType;
		this.rtnResult = rtnResult;
	}

	/**
	 * Reads the fields written by writeToParcel, in the same order. A subclass reads its own
	 * fields after these.
	 */
	public EFTServiceEvent(Parcel source)
	{
		int type = source.readInt();
		// An ordinal outside the enum, such as one sent by a peer with more constants, throws
		// here.
		eventType = type < 0 ? null : EventType.values()[type];
		rtnResult = source.readByte() != 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(eventType == null ? -1 : eventType.ordinal());
		dest.writeByte((byte) (rtnResult ? 1 : 0));
	}

	public static final Parcelable.Creator<EFTServiceEvent> CREATOR = new Parcelable.Creator<EFTServiceEvent>()
	{
		@Override
		public EFTServiceEvent createFromParcel(Parcel source)
		{
			return new EFTServiceEvent(source);
		}

		@Override
		public EFTServiceEvent[] newArray(int size)
		{
			return new EFTServiceEvent[size];
		}
	};

	public EventType getEventType()
	{
		return eventType;
	}

	public boolean isRtnResult()
	{
		return rtnResult;
	}
}
