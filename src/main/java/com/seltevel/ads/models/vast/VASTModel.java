/*
 * Parses a VAST XML document into flat fields, lists of MediaFile and TrackingEvent, and a
 * TrackerModel, all in the constructor; after that the object is only read through getters. The
 * constructor first keeps a serialized copy of the document. It then stops if a lowercase error
 * element marks a no-fill reply, leaving the lists, links and tracker null. Otherwise it reads
 * tracking events and single-value tags before building the tracker, because the tracker takes the
 * event list and the error, click-tracking and impression links. Every lookup uses
 * getElementsByTagName over the document, so tags match at any depth and by exact, case-sensitive
 * name.
 */
package com.seltevel.ads.models.vast;

import com.seltevel.ads.models.TrackerModel;
import com.seltevel.utils.Logger;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This custom VASTModel creates an object containing all information from the given document
 * 
 **/
public class VASTModel
{
	// class variables
	private Document data;
	/**
	 * Indented UTF-8 serialization of data made in the constructor, or the literal string "null"
	 * if serialization failed.
	 */
	private String data_string;
	/**
	 * True only when noFillCheck found a lowercase error element; stays false otherwise.
	 */
	private boolean failed_to_fill;

    private String campaign_title;
    private int campaign_id;
    private int campaign_priority;
    private String creative_title;
    private int creative_id;

    private String production_app_id;
    private String ad_title;
    private String error_url;
    private String impression_url;
    private String impression_video_url;
    private String impression_video_interstitial_url;

    private String click_through;
    private String click_through_video;
    private String click_through_video_interstitial;
    private String click_through_alternative;
    private String click_through_alternative_video;
    private String click_through_alternative_video_interstitial;

    private String referrer;
    private String referrer_video;
    private String referrer_video_interstitial;

    private String click_tracking_url;
    private String click_tracking_video_url;
    private String click_tracking_video_interstitial_url;

    /**
     * Created only when the document is not a no-fill reply and null otherwise, so callers of
     * getMediaFiles and getTrackingEvents need to check failedToFill first.
     */
    private ArrayList<MediaFile> media_files;
    private ArrayList<TrackingEvent> tracking_events;

    private String ad_bundle_id;

    private String speed_test_link;
    /**
     * Set to 102400 bytes once an InLine element is seen, then replaced by the InLine size
     * attribute when that parses as a long; stays 0 if the document has no InLine element.
     */
    private long speed_test_package_size;

    /**
     * Null on a no-fill reply, since the constructor builds it only in the fill branch.
     */
    private TrackerModel tracker;

	public VASTModel(Document data)
	{
		this.data = data;
		// Serialized before the no-fill check, so getVastString returns the document text even for
		// a no-fill reply.
		data_string = documentToString(this.data);
		
		// check for no fill error
		// if no ad is found, no other data will exist
		if (!noFillCheck()) 
		{
            // The lists have to exist before setTrackingEvents and setMediaFiles run, because
            // those methods add to them without creating them.
            media_files = new ArrayList<>();
            tracking_events = new ArrayList<>();

			setTrackingEvents();
			setAdditionalParams();
			// Built after setTrackingEvents and setAdditionalParams because it takes the filled
			// event list. The three add calls then read error_url, click_tracking_url and
			// impression_url, which setAdditionalParams has just set; each may be null if its tag
			// is absent.
			tracker = new TrackerModel(tracking_events);

            tracker.addErrorEvent(getErrorLink());
            tracker.addClickEvent(getClickTrackingLink());
            tracker.addImpressionEvent(getImpressionLink());

			setSpeedTestLink();
            setClickThroughLinks();
			setMediaFiles();
			setCampaignParams();
		}
	}

	/**
	 * getElementsByTagName searches all descendants, not only direct children. With several InLine
	 * elements, each one found overwrites the values set by the one before, so the last one wins.
	 * Text is trimmed; text that is still not an integer throws NumberFormatException out of the
	 * constructor, because these calls are not wrapped in try blocks.
	 */
	private void setCampaignParams()
    {
        // get all InLine elements (should only be one?)
        NodeList all_inlines = data.getElementsByTagName("InLine");
        for (int i = 0; i < all_inlines.getLength(); i ++)
        {
            Node node = all_inlines.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                // A tag absent under this InLine leaves its field at the value from an earlier
                // InLine, or at null or 0 if no InLine had it.
                Element element = (Element) node;

                // get attribute of InLine element
                if (element.getElementsByTagName("AdCampaignTitle").item(0) != null)
                    campaign_title = element.getElementsByTagName("AdCampaignTitle").item(0).getTextContent();

                if (element.getElementsByTagName("AdCampaignId").item(0) != null)
                    campaign_id = Integer.valueOf(element.getElementsByTagName("AdCampaignId").item(0).getTextContent().trim());

                if (element.getElementsByTagName("AdCampaignPriority").item(0) != null)
                    campaign_priority = Integer.valueOf(element.getElementsByTagName("AdCampaignPriority").item(0).getTextContent().trim());

                if (element.getElementsByTagName("AdCreativeTitle").item(0) != null)
                    creative_title = element.getElementsByTagName("AdCreativeTitle").item(0).getTextContent();

                if (element.getElementsByTagName("AdCreativeId").item(0) != null)
                    creative_id = Integer.valueOf(element.getElementsByTagName("AdCreativeId").item(0).getTextContent().trim());
            }
        }
    }

	private void setSpeedTestLink() 
	{
		// get all InLine elements (should only be one?)
		NodeList all_inlines = data.getElementsByTagName("InLine");
		for (int i = 0; i < all_inlines.getLength(); i ++)
		{
			Node node = all_inlines.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;

                // The default is reset for every InLine, so with several InLine elements only the
                // last one's size attribute counts. An InLine without a size falls back to 102400
                // even if an earlier InLine gave one.
                speed_test_package_size = 1024 * 100;
				// get attribute of InLine element
				if (!element.getAttribute("size").equals(""))
				{
                    try
                    {
                        // A size that is not a valid long, such as "100kb", is caught and logged,
                        // and the 102400 default stays.
                        speed_test_package_size = Long.parseLong(element.getAttribute("size"));
                    }
                    catch (Exception e)
                    {
                        Logger.d("TutoAds", "Exception parsing speed package size");
                    }
				}

				if (element.getElementsByTagName("SpeedTest").item(0) != null)
				{
					// Text is kept untrimmed, unlike most other links here, so whitespace around
					// the text inside the tag stays in the link.
					speed_test_link = element.getElementsByTagName("SpeedTest").item(0).getTextContent();
				}
			}
		}
	}
	
	/**
	 * Looks for a lowercase "error" element at any depth under VAST. XML names are case-sensitive,
	 * so this is distinct from the "Error" element read later as error_url. Returns true and sets
	 * failed_to_fill on the first one found, which is what failedToFill reports.
	 */
	private boolean noFillCheck()
	{
		// A document without a VAST element returns false here and is treated as a fill.
		NodeList all_vasts = data.getElementsByTagName("VAST");
		for (int i = 0; i < all_vasts.getLength(); i ++)
		{
			Node node = all_vasts.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				
				// get attribute of VAST element
				if(element.getElementsByTagName("error").item(0) != null)
				{
					failed_to_fill = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects every Tracking element under every TrackingEvents element, in document order, into
	 * tracking_events, which the constructor then passes to TrackerModel.
	 */
	private void setTrackingEvents()
	{
		// get all tracking elements
		NodeList all_tracking_events = data.getElementsByTagName("TrackingEvents");
		for (int i = 0; i < all_tracking_events.getLength(); i ++)
		{
			Node node = all_tracking_events.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				
				// get each tracking event
				for (int j = 0; j < element.getElementsByTagName("Tracking").getLength(); j ++)
				{
					// The cast holds because getElementsByTagName returns only element nodes.
					Element track_element = (Element) element.getElementsByTagName("Tracking").item(j);
					// An absent or empty event attribute leaves the event null, but the link is
					// still taken from the trimmed text and the entry is still added.
					TrackingEvent tracking_event = new TrackingEvent();
					
					// get attribute of Tracking element
					if (!track_element.getAttribute("event").equals(""))
					{
						tracking_event.setEvent(track_element.getAttribute("event"));
					}
					
					// get element of Tracking element
					tracking_event.setTrackingLink(track_element.getTextContent().trim());
					tracking_events.add(tracking_event);
				}
			}
		}
	}
	
	/**
	 * Builds one MediaFile per MediaFile element under each MediaFiles element, in document order.
	 * Each attribute is applied only when present and non-empty, so missing attributes keep the
	 * MediaFile defaults of 0, false or null. A numeric attribute that fails Integer.parseInt,
	 * such as width="640px", is logged and skipped, leaving 0, while the rest of that entry is
	 * still read.
	 */
	private void setMediaFiles()
	{
		// get all MediaFile elements
		NodeList all_media_files = data.getElementsByTagName("MediaFiles");
		for (int i = 0; i < all_media_files.getLength(); i ++)
		{
			Node node = all_media_files.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;

				// get each media event
				for (int j = 0; j < element.getElementsByTagName("MediaFile").getLength(); j ++)
				{
					Element media_element = (Element) element.getElementsByTagName("MediaFile").item(j);
					MediaFile media_file = new MediaFile();
					
					// get attributes of MediaFile element
					if (!media_element.getAttribute("id").equals(""))
					{
                        try
                        {
                            media_file.setId(Integer.parseInt(media_element.getAttribute("id")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing ID");
                        }
					}
					if (!media_element.getAttribute("size").equals(""))
					{
						media_file.setSize(media_element.getAttribute("size"));
					}
					if (!media_element.getAttribute("delivery").equals(""))
					{
						media_file.setDelivery(media_element.getAttribute("delivery"));
					}
					if (!media_element.getAttribute("type").equals(""))
					{
						media_file.setType(media_element.getAttribute("type"));
					}
					if (!media_element.getAttribute("duration").equals(""))
					{
                        try
                        {
                            media_file.setDuration(Integer.parseInt(media_element.getAttribute("duration")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing duration");
                        }
					}
					if (!media_element.getAttribute("bitrate").equals(""))
					{
                        try
                        {
                            media_file.setBitrate(Integer.parseInt(media_element.getAttribute("bitrate")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing bitrate");
                        }
					}
					if (!media_element.getAttribute("minBitrate").equals(""))
					{
                        try
                        {
                            media_file.setMinBitrate(Integer.parseInt(media_element.getAttribute("minBitrate")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing min_bitrate");
                        }
					}
					if (!media_element.getAttribute("maxBitrate").equals(""))
					{
                        try
                        {
                            media_file.setMaxBitrate(Integer.parseInt(media_element.getAttribute("maxBitrate")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing max_bitrate");
                        }
					}
					if (!media_element.getAttribute("width").equals(""))
					{
                        try
                        {
                            media_file.setWidth(Integer.parseInt(media_element.getAttribute("width")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing width");
                        }
					}
					if (!media_element.getAttribute("height").equals(""))
					{
                        try
                        {
                            media_file.setHeight(Integer.parseInt(media_element.getAttribute("height")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing height");
                        }
					}
					if (!media_element.getAttribute("scalable").equals(""))
					{
                        try
                        {
                            // Boolean.parseBoolean does not throw: "true" in any letter case gives
                            // true, and any other text, such as "1" or "yes", gives false.
                            media_file.setScalable(Boolean.parseBoolean(media_element.getAttribute("scalable")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing scalable");
                        }
					}
					if (!media_element.getAttribute("maintainAspectRatio").equals(""))
					{
                        try
                        {
                            media_file.setMaintainAspectRatio(Boolean.parseBoolean(media_element.getAttribute("maintainAspectRatio")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing maintainAspectRatio");
                        }
					}
					if (!media_element.getAttribute("codec").equals(""))
					{
                        try
                        {
                            media_file.setCodec(Integer.parseInt(media_element.getAttribute("codec")));
                        }
                        catch (Exception e)
                        {
                            Logger.d("TutoAds", "Exception parsing codec");
                        }
					}
					
					// get element of MediaFile element
					media_file.setLinkToFile(media_element.getTextContent().trim());
					media_files.add(media_file);
				}
			}
		}
	}

    /**
     * Reads six click-through links from each VideoClicks element. Tag names are matched exactly,
     * so "ClickThrough" does not also pick up "ClickThroughVideo". With several VideoClicks
     * elements, a later one overwrites only the links it contains, whereas getNodeValue keeps the
     * first match.
     */
    private void setClickThroughLinks() {
        NodeList all_nodes = data.getElementsByTagName("VideoClicks");
        for (int i = 0; i < all_nodes.getLength(); i++) {
            Node node = all_nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element) node;

                if (element.getElementsByTagName("ClickThrough").item(0) != null)
                    click_through = element.getElementsByTagName("ClickThrough").item(0).getTextContent().trim();

                if (element.getElementsByTagName("ClickThroughVideo").item(0) != null)
                    click_through_video = element.getElementsByTagName("ClickThroughVideo").item(0).getTextContent().trim();

                if (element.getElementsByTagName("ClickThroughInterstitial").item(0) != null)
                    click_through_video_interstitial = element.getElementsByTagName("ClickThroughInterstitial").item(0).getTextContent().trim();

                if (element.getElementsByTagName("ClickThroughAlternative").item(0) != null)
                    click_through_alternative = element.getElementsByTagName("ClickThroughAlternative").item(0).getTextContent().trim();

                if (element.getElementsByTagName("ClickThroughAlternativeVideo").item(0) != null)
                    click_through_alternative_video = element.getElementsByTagName("ClickThroughAlternativeVideo").item(0).getTextContent().trim();

                if (element.getElementsByTagName("ClickThroughAlternativeInterstitial").item(0) != null)
                    click_through_alternative_video_interstitial = element.getElementsByTagName("ClickThroughAlternativeInterstitial").item(0).getTextContent().trim();

            }
        }
    }

    /**
     * Each field gets the trimmed text of the first match, or null. Click-tracking tags are
     * searched under VideoClicks and the rest under InLine.
     */
    private void setAdditionalParams()
    {
        production_app_id = getNodeValue("InLine", "AdCampaignProductionAppID");
        ad_title = getNodeValue("InLine", "AdTitle");
        error_url = getNodeValue("InLine", "Error");
        impression_url = getNodeValue("InLine", "Impression");
        impression_video_url = getNodeValue("InLine", "ImpressionVideo");
        impression_video_interstitial_url = getNodeValue("InLine", "ImpressionInterstitial");
        referrer = getNodeValue("InLine", "Referrer");
        referrer_video = getNodeValue("InLine", "ReferrerVideo");
        referrer_video_interstitial = getNodeValue("InLine", "ReferrerInterstitial");
        click_tracking_url = getNodeValue("VideoClicks", "ClickTracking");
        click_tracking_video_url = getNodeValue("VideoClicks", "ClickTrackingVideo");
        click_tracking_video_interstitial_url = getNodeValue("VideoClicks", "ClickTrackingInterstitial");
        ad_bundle_id = getNodeValue("InLine", "AdCampaignBundleID");
    }

    /**
     * Walks the node_name elements in document order and returns the trimmed text of the first
     * value_name descendant found, so an earlier parent wins over later ones. Example: with two
     * InLine elements where only the second has AdTitle, the first yields nothing and the second's
     * title is returned. Returns null when no parent contains the tag.
     */
    private String getNodeValue(String node_name, String value_name)
    {
        NodeList all_nodes = data.getElementsByTagName(node_name);
        for (int i = 0; i < all_nodes.getLength(); i ++)
        {
            Node node = all_nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element) node;

                if (element.getElementsByTagName(value_name).item(0) != null)
                    return element.getElementsByTagName(value_name).item(0).getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * Serializes the whole DOM with an XML declaration, indentation and UTF-8 encoding, so the
     * result can differ in whitespace from the text the document was parsed from.
     */
    private String documentToString(Document document)
    {
        try
        {
            StringWriter sw = new StringWriter();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            // set transformer options
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            transformer.transform(new DOMSource(document), new StreamResult(sw));
            return sw.toString();
        }
        catch (TransformerException e)
        {
            Logger.d("TutoAds", "TransformerException");
        }
        // Reached only after a TransformerException; the method then returns the literal string
        // "null", not a null reference.
        return "null";
    }

    public String getClickThroughLink()
	{
		return click_through;
	}

    public String getClickThroughVideoLink()
    {
        return click_through_video;
    }

    public String getClickThroughVideoInterstitialLink()
    {
        return click_through_video_interstitial;
    }

    public String getClickThroughAlternativeLink()
    {
        return click_through_alternative;
    }

    public String getClickThroughAlternativeVideoLink()
    {
        return click_through_alternative_video;
    }

    public String getClickThroughAlternativeVideoInterstitialLink()
    {
        return click_through_alternative_video_interstitial;
    }
	
	/**
	 * Returns the model's own list rather than a copy, so changes made by one caller are seen by
	 * every other holder; null after a no-fill reply.
	 */
	public ArrayList<MediaFile> getMediaFiles()
	{
		return media_files;
	}
	
	public ArrayList<TrackingEvent> getTrackingEvents()
	{
		return tracking_events;
	}
	
	/**
	 * Check this before using the lists, links or tracker, which are null when it returns true.
	 */
	public boolean failedToFill()
	{
		return failed_to_fill;
	}

	public String getSpeedTestLink() 
	{
		return speed_test_link;
	}

    public long getSpeedTestSize()
    {
        return speed_test_package_size;
    }

	public String getVastString()
	{
		return data_string;
	}
	
	/**
	 * Null when failedToFill returns true.
	 */
	public TrackerModel getEventTracker()
	{
		return tracker;
	}

    public String getCampaignTitle()
    {
        return campaign_title;
    }

    public int getCampaignId()
    {
        return campaign_id;
    }

    public int getCampaignPriority()
    {
        return campaign_priority;
    }

    public String getCreativeTitle()
    {
        return creative_title;
    }

    public int getCreativeId()
    {
        return creative_id;
    }

    public String getProductionAppId()
    {
        return production_app_id;
    }

    public String getAdTitle()
    {
        return ad_title;
    }

	/**
	 * Used only by the constructor, to register the error link with the tracker.
	 */
	private String getErrorLink()
    {
        return error_url;
    }

    /**
     * The constructor registers this link with the tracker as the impression event; the video and
     * interstitial impression links are only exposed through their getters.
     */
    public String getImpressionLink()
    {
        return impression_url;
    }

    public String getImpressionVideoLink()
    {
        return impression_video_url;
    }

    public String getImpressionVideoInterstitialLink()
    {
        return impression_video_interstitial_url;
    }

    public String getReferrer()
    {
        return referrer;
    }

    public String getReferrerVideo()
    {
        return referrer_video;
    }

    public String getReferrerVideoInterstitial()
    {
        return referrer_video_interstitial;
    }

    /**
     * The constructor also reads this link and registers it as the tracker's click event; the
     * video and interstitial variants are not registered.
     */
    public String getClickTrackingLink()
    {
        return click_tracking_url;
    }

    public String getClickVideoTrackingLink()
    {
        return click_tracking_video_url;
    }

    public String getClickVideoInterstitialTrackingLink()
    {
        return click_tracking_video_interstitial_url;
    }

    public String getBundleId()
    {
        return ad_bundle_id;
    }
}
