package com.seltevel.ads.models.vast;

/**
 * This model class holds and allows for access to specific tracking events
 * 
 **/
public class TrackingEvent 
{
	// class variables
	private String event;
	/**
	 * Holds the trimmed text of the Tracking element. event stays null when the element has no
	 * event attribute.
	 */
	private String track_link;
	
	public TrackingEvent(){}
	
	public void setEvent(String event)
	{
		this.event = event;
	}
	
	public void setTrackingLink(String track_link)
	{
		this.track_link = track_link;
	}
	
	public String getEvent()
	{
		return this.event;
	}
	
	public String getTrackingLink()
	{
		return this.track_link;
	}
	
	public String getDebugValues()
	{
		return "event: "+event+" track_link: "+track_link;
	}
}
