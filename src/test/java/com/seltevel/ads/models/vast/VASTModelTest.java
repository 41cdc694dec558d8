/*
 * Checks that VASTModel reads VAST XML correctly, covering fill state, media files, tracking
 * links, click-through links, the speed-test size and the campaign id. Each test builds a DOM with
 * parse and then checks the model's getters. Most tests use the shared AD document, whose values
 * carry padding whitespace, non-numeric attributes and an untyped Tracking element.
 */
package com.seltevel.ads.models.vast;

import static org.junit.Assert.*;

import com.seltevel.ads.models.TrackerModel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VASTModelTest
{
	/**
	 * Encodes the string as UTF-8 and parses it with the default DocumentBuilderFactory, so
	 * malformed XML throws and fails the calling test.
	 */
	static VASTModel parse(String _xml) throws Exception
	{
		return new VASTModel(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(_xml.getBytes(StandardCharsets.UTF_8))));
	}
	
	/**
	 * Padded text such as "\n  7\n" checks trimming, while id "x1" and the empty height check that
	 * unparseable numbers stay 0.
	 */
	static final String AD = "<VAST><Ad><InLine size=\"2048\"><AdCampaignId>\n  7\n</AdCampaignId><Impression>\n  http://i\n</Impression><Error>http://e</Error>"
			+ "<TrackingEvents><Tracking event=\"start\">\n  http://s  \n</Tracking><Tracking>http://x</Tracking></TrackingEvents>"
			+ "<VideoClicks><ClickThroughVideo>market://v</ClickThroughVideo><ClickThrough>\n  market://s\n</ClickThrough>"
			+ "<ClickTracking>http://c</ClickTracking></VideoClicks>"
			+ "<MediaFiles><MediaFile id=\"x1\" type=\"Image/PNG\" width=\"320\" height=\"\" scalable=\"yes\"> http://m/ad.png </MediaFile>"
			+ "<MediaFile type=\"video/mp4\" duration=\"7\">http://m/ad.mp4</MediaFile></MediaFiles></InLine></Ad></VAST>";
	
	@Test
	public void anErrorElementMeansNoFill() throws Exception
	{
		// A lower-case error element alone is expected to mean no fill, with null media files
		// rather than an empty list.
		VASTModel vast = parse("<VAST><error>none</error></VAST>");
		assertTrue(vast.failedToFill());
		assertNull(vast.getMediaFiles());
		assertFalse(parse(AD).failedToFill());
	}
	
	@Test
	public void mediaFilesKeepTheirAttributesAndLeaveBadNumbersAtZero() throws Exception
	{
		MediaFile image = parse(AD).getMediaFiles().get(0);
		// The id "x1" is not a number, so it reads as 0, and scalable "yes" is expected to read as
		// false.
		assertEquals(0, image.getId());
		assertEquals(320, image.getWidth());
		assertEquals(0, image.getHeight());
		assertFalse(image.getScalable());
		assertEquals("http://m/ad.png", image.getLinkToFile());
		assertEquals(7, parse(AD).getMediaFiles().get(1).getDuration());
	}
	
	@Test
	public void trackerMapsEventNamesToTheirLinks() throws Exception
	{
		TrackerModel tracker = parse(AD).getEventTracker();
		assertEquals("http://s", tracker.getEventLink("start"));
		assertEquals("http://i", tracker.getEventLink("base_ad_impression"));
		assertEquals("http://c", tracker.getEventLink("base_ad_click"));
		assertEquals("http://e", tracker.getEventLink("base_ad_error"));
		assertNull(tracker.getEventLink("complete"));
	}
	
	@Test
	public void clickThroughTagsMatchExactly() throws Exception
	{
		VASTModel vast = parse(AD);
		assertEquals("market://s", vast.getClickThroughLink());
		assertEquals("market://v", vast.getClickThroughVideoLink());
		assertNull(vast.getClickThroughVideoInterstitialLink());
	}
	
	@Test
	public void inLineSizeAndIndentedNumbersAreRead() throws Exception
	{
		VASTModel vast = parse(AD);
		assertEquals(2048, vast.getSpeedTestSize());
		assertEquals(7, vast.getCampaignId());
		// The non-numeric size "big" falls back to 1024 * 100 = 102400.
		assertEquals(1024 * 100, parse("<VAST><Ad><InLine size=\"big\"/></Ad></VAST>").getSpeedTestSize());
	}
	
	@Test
	public void mediaFileKindAndExtension() throws Exception
	{
		MediaFile image = parse(AD).getMediaFiles().get(0);
		MediaFile video = parse(AD).getMediaFiles().get(1);
		// The type "Image/PNG" is written in mixed case and is still expected to count as an
		// image.
		assertTrue(image.isImage());
		assertFalse(image.isVideo());
		assertTrue(video.isVideo());
		assertEquals("mp4", video.getExtension());
		video.setLinkToFile("noextension");
		// A link with no dot returns the whole link as its extension.
		assertEquals("noextension", video.getExtension());
		video.setLinkToFile(null);
		// A null link yields the four-letter string "null".
		assertEquals("null", video.getExtension());
	}
}
