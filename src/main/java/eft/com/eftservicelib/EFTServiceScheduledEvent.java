/*
 * Holds one scheduled job, fixed at construction: which job, the action to broadcast and the
 * trigger time.
 */
package eft.com.eftservicelib;

/**
 * EFTServiceScheduledEvent asks the payment service to broadcast an action at a given time.
 * It travels as the extras "type" (the ordinal of its EventType), "action" and "triggerTime".
 */
public class EFTServiceScheduledEvent
{
	/**
	 * The scheduled jobs of the service, as named by the messages' scheduled events
	 */
	public enum EventType
	{
		/**
		 * The type travels as its ordinal, so reordering these constants changes which job a
		 * receiver sees.
		 */
		BATCH_UPLOAD,
		APP_RESTART,
		APP_REBOOT
	}

	private final EventType type;
	private final String action;
	private final long triggerTime;

	/**
	 * No checks are made; a null type or action is kept as given.
	 */
	public EFTServiceScheduledEvent(EventType type, String action, long triggerTime)
	{
		this.type = type;
		this.action = action;
		this.triggerTime = triggerTime;
	}

	public EventType getType()
	{
		return type;
	}

	public String getAction()
	{
		return action;
	}

	public long getTriggerTime()
	{
		return triggerTime;
	}
}
