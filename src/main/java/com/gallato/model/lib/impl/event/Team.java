/*
 * Describes a named team with description, nationality, an icon and a picture. After the inherited
 * named part, serialize writes description, nationality, icon and picture in that order, and the
 * ByteBuffer constructor reads them back in the same order. getSize must track the same fields.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class Team extends AbstractNamed implements ITeam 
{
	private static final Logger _LOGGER = Logger.getLogger(Team.class);
	private String description;
	private String nationality;
	private IImage icon;
	private IImage picture;

	public Team(UUID id, String name) 
	{
		super(id, name);
	}

	/**
	 * Wraps the bytes without copying and decodes them as the ByteBuffer form.
	 */
	public Team(byte[] buffer)
	{
		this(ByteBuffer.wrap(buffer));
	}
	
	public Team(ByteBuffer buffer) 
	{
		super(buffer);
		description = SerializationHelper.getString(buffer);
		nationality = SerializationHelper.getString(buffer);		
		// A failed image read is logged and leaves the field null. Decoding then continues with
		// the next field.
		try 
		{
			icon = SerializationHelper.getIImage(buffer);
		} catch (MalformedURLException e) {
			_LOGGER.error("Impossible to serialize the image", e);
		}		
		try 
		{
			picture = SerializationHelper.getIImage(buffer);
		} catch (MalformedURLException e) {
			_LOGGER.error("Impossible to serialize the image", e);
		}
	}

	@Override
	public String getDescription() 
	{
		return description;
	}

	@Override
	public String getNationality() 
	{
		return nationality;
	}

	@Override
	public IImage getPicture() 
	{
		return picture;
	}

	@Override
	public IImage getIcon() 
	{
		return icon;
	}
	
	public void setName(String name) 
	{
		// Writes the inherited name field directly.
		this.name = name;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public void setNationality(String nationality) 
	{
		this.nationality = nationality;
	}

	public void setPicture(IImage picture) 
	{
		this.picture = picture;
	}

	public void setIcon(IImage icon) 
	{
		this.icon = icon;
	}

	@Override
	public String toString() 
	{		
		return getClass().getSimpleName() + ", " + name;
	}

	@Override
	public int getSize() 
	{
		int result = super.getSize();
		
		// A fixed 10 bytes are counted in every case. Each text or image field adds its own size
		// only when it is non-null.
		result += 10;
		if (description != null) 
		{
			result += SerializationHelper.getStringSize(description);			
		}
		if (nationality != null) 
		{
			result += SerializationHelper.getStringSize(nationality);			
		}
		if (icon != null) 
		{
			result += icon.getSize();
		}
		if (picture != null) 
		{
			result += picture.getSize();			
		}
		
		return result;
	}

	@Override
	public void serialize(ByteBuffer buffer) 
	{
		super.serialize(buffer);
		SerializationHelper.putString(buffer, description);
		SerializationHelper.putString(buffer, nationality);
		SerializationHelper.putIImage(buffer, icon);
		SerializationHelper.putIImage(buffer, picture);		
	}

	/**
	 * Copies every team attribute except the inherited id and name.
	 */
	void copy(Team other) 
	{
		description = other.description;
		icon = other.icon;
		nationality = other.nationality;
		picture = other.picture;
	}
}
