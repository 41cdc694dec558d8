/*
 * Holds the attributes and file link of one media entry, which are filled through the setters and
 * read back through the getters. Any field left unset keeps the Java default of 0, false or null.
 * isImage and isVideo classify the entry by searching the lower-cased type for a word, and
 * getExtension takes the suffix of the link.
 */
package com.seltevel.ads.models.vast;

/**
 * This model class holds information of video/image urls to be displayed.
 * This will also contain the information for bitrate requirements
 * 
 **/
public class MediaFile 
{
	// class variables
	private int id;
	private String size;
	private String delivery;
	private String type;
	private int duration;
	private int bitrate;
	private int min_bitrate;
	private int max_bitrate;
	private int width;
	private int height;
	private boolean scalable;
	private boolean maintain_aspect_ratio;
	private int codec;
	private String link_to_file;

    /**
     * Starts false and changes only through setAsPlayable; nothing else in this class reads or
     * sets it.
     */
    private boolean is_playable = false;

    public MediaFile(){}
	
	public void setId(int id) 
	{
		this.id = id;
	}

	public void setSize(String size) 
	{
		this.size = size;
	}

	public void setDelivery(String delivery) 
	{
		this.delivery = delivery;
	}

	public void setType(String type) 
	{
		this.type = type;
	}

	public void setDuration(int duration) 
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate) 
	{
		this.bitrate = bitrate;
	}

	public void setMinBitrate(int min_bitrate) 
	{
		this.min_bitrate = min_bitrate;
	}

	public void setMaxBitrate(int max_bitrate) 
	{
		this.max_bitrate = max_bitrate;
	}

	public void setWidth(int width) 
	{
		this.width = width;
	}

	public void setHeight(int height) 
	{
		this.height = height;
	}

	public void setScalable(boolean scalable) 
	{
		this.scalable = scalable;
	}

	public void setMaintainAspectRatio(boolean maintain_aspect_ratio) 
	{
		this.maintain_aspect_ratio = maintain_aspect_ratio;
	}

	public void setCodec(int codec) 
	{
		this.codec = codec;
	}

	public void setLinkToFile(String link_to_file) 
	{
		this.link_to_file = link_to_file;
	}
	
	public int getId() 
	{
		return id;
	}

	public String getSize() 
	{
		return size;
	}

	public String getDelivery() 
	{
		return delivery;
	}

	public String getType() 
	{
		return type;
	}

	public int getDuration() 
	{
		return duration;
	}

	public int getBitrate() 
	{
		return bitrate;
	}

	public int getMinBitrate() 
	{
		return min_bitrate;
	}

	public int getMaxBitrate() 
	{
		return max_bitrate;
	}

	public int getWidth() 
	{
		return width;
	}

	public int getHeight() 
	{
		return height;
	}

	public boolean getScalable() 
	{
		return scalable;
	}

	public boolean getMaintainAspectRatio() 
	{
		return maintain_aspect_ratio;
	}

	public int getCodec() 
	{
		return codec;
	}

	public String getLinkToFile() 
	{
		return link_to_file;
	}
	
	public String getDebugValues()
	{
		return "id: "+id
				+" delivery: "+delivery
				+" type: "+type
				+" bitrate: "+bitrate
				+" min_bitrate: "+min_bitrate
				+" max_bitrate: "+max_bitrate
				+" width: "+width
				+" height: "+height
				+" scalable: "+scalable
				+" maintain_aspect_ratio: "+maintain_aspect_ratio
				+" codec: "+codec
				+" link_to_file: "+link_to_file;
	}


	/**
	 * Needs type to be set first, because toLowerCase is called on it and a null type throws
	 * NullPointerException. Lower-casing lets "IMAGE/PNG" match as well as "image/png".
	 */
	public boolean isImage()
    {
        return hasSequence(type.toLowerCase(),"image");
    }

    public boolean isVideo()
    {
        return hasSequence(type.toLowerCase(),"video");
    }

    /**
     * Tries each start offset i in input and counts how many characters of sequence match from
     * there, returning true once all of them do, so this is a plain substring test. Example: input
     * "video/mp4" and sequence "video" match fully at i = 0. An empty input returns false, and an
     * empty sequence returns true for any non-empty input.
     */
    private static boolean hasSequence(String input, String sequence)
    {
        for (int i = 0; i < input.length(); i++)
        {
            int match_letters_count = 0;

            for (int j = 0; j < sequence.length(); j++)
            {
                // Near the end of input the count falls short, so that offset fails.
                if (i + j >= input.length()) break;

                if (input.charAt(i+j) == sequence.charAt(j))
                    match_letters_count++;
            }

            if (match_letters_count == sequence.length())
                return true;
        }

        return false;
    }

    public boolean isPlayable() {
        return is_playable;
    }

    public void setAsPlayable(boolean playable) {
        is_playable = playable;
    }

    /**
     * Returns the text after the last dot of the link, for example "mp4" for "clip.mp4". With no
     * dot, lastIndexOf gives -1, so the whole link comes back. A null link yields the four-letter
     * string "null", not a null reference.
     */
    public String getExtension()
    {
        if (link_to_file == null) return "null";
        return link_to_file.substring(link_to_file.lastIndexOf(".") + 1);
    }
}
