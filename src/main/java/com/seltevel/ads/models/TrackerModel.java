package com.seltevel.ads.models;

import com.seltevel.ads.models.vast.TrackingEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps each tracking event name of an ad to its link.
 */
public class TrackerModel
{
	private HashMap<String, String> links = new HashMap<>();
	
	public TrackerModel(ArrayList<TrackingEvent> _tracking_events)
	{
		for (TrackingEvent event : _tracking_events) links.put(event.getEvent(), event.getTrackingLink());
	}
	
	public void addImpressionEvent(String _link)
	{
		links.put("base_ad_impression", _link);
	}
	
	public void addClickEvent(String _link)
	{
		links.put("base_ad_click", _link);
	}
	
	public void addErrorEvent(String _link)
	{
		links.put("base_ad_error", _link);
	}
	
	/**
	 * Null for an event the ad lacks.
	 */
	public String getEventLink(String _event)
	{
		return links.get(_event);
	}
}
