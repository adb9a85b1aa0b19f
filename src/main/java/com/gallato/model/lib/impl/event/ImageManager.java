/*
 * Keeps a map from image UUID to downloaded image and fills it in the background. loadImages reads
 * the numbered Image1, Image2, ... parameter groups and marks each UUID in downloadingImages, so
 * one manager queues a UUID at most once, then hands the queue to a new ImageLoader thread. That
 * thread downloads entries in order and stores each through addPicImage. It then scans the
 * numbered Comp groups and attaches the image as picture or icon to each competitor whose
 * PictureUUID or IconUUID matches.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.image.IImageLoader;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImageManager extends HashMap<UUID, IImage>
{
	private class ImageLoader extends Thread
    {
		private List<ImageQueueElement> loadQueue;
		private IRace race;
		private IParameterSet parameterSet;
		
	    public ImageLoader(List<ImageQueueElement> loadQueue, IRace race, IParameterSet parameterSet)
	    {
	        this.loadQueue = loadQueue;
	        this.race = race;
	        this.parameterSet = parameterSet;
	    }
	    
	    public void run()
		{
			for (ImageQueueElement imageQueueElement : this.loadQueue)
			{
				IImage newImage = IMAGE_LOADER.loadImage(imageQueueElement.getUrl(), true);
				// A failed download skips both storing and competitor matching. Its UUID stays
				// marked in downloadingImages, so later loadImages calls will not queue it again.
				if (newImage == null) {
					continue;
				}
				addPicImage(imageQueueElement.getUuid(), newImage, imageQueueElement.getType(), imageQueueElement.getDescr());
				
				// Competitor groups are scanned from Comp1 until the first missing CompNuuid. With
				// Comp1 and Comp2 present and Comp3 absent, Comp4 is never checked. One image can
				// match several competitors.
				String competitorName = "Comp" + 1;
				int i = 1;
				while (parameterSet.isParameter(competitorName + "uuid"))
				{
					if (parameterSet.isParameter(competitorName + "PictureUUID")) {
						UUID picrtureUuid = parameterSet.getParameterUUID(competitorName + "PictureUUID");
						if (imageQueueElement.getUuid().equals(picrtureUuid))
						{
							try
							{
								IRaceCompetitor raceComp = race.getRaceCompetitor(parameterSet.getParameterUUID(competitorName + "uuid"));
								if (raceComp != null) {
									Competitor competitor = (Competitor)raceComp.getCompetitor();
									competitor.setPicture(newImage);
								}
							} catch (Exception e) {
								// Any lookup or cast failure is only logged; the scan continues
								// with the next competitor, and the image stays in the map.
								logger.error("Error downloading the image", e);
							}
						}
					}
					if (parameterSet.isParameter(competitorName + "IconUUID")) {
						UUID iconUuid = parameterSet.getParameterUUID(competitorName + "IconUUID");
						if (imageQueueElement.getUuid().equals(iconUuid))
						{
							try
							{
								IRaceCompetitor raceComp = race.getRaceCompetitor(parameterSet.getParameterUUID(competitorName + "uuid"));
								if (raceComp != null)
								{
									Competitor competitor = (Competitor)raceComp.getCompetitor();
									competitor.setIcon(newImage);
								}
							} catch (Exception e) {
								logger.error("Error downloading the image", e);
							}
						}
					}
					competitorName = "Comp" + ++i;
				}
			}
	    }
    }
	
	private class ImageQueueElement
	{
		private UUID uuid;
		private String type;
		private String descr = "";
		private URL url;
		
		public ImageQueueElement(UUID uuid, String type, String descr, URL url)
		{
			this.uuid = uuid;
			this.type = type;
			this.descr = descr;
			this.url = url;
		}
		
		public UUID getUuid() {
			return this.uuid;
		}
		
		public String getType() {
			return this.type;
		}
		
		public String getDescr() {
			return this.descr;
		}
		
		public URL getUrl() {
			return this.url;
		}
	}
	
	private static final String IMAGE = "image";
	private static final Logger logger = Logger.getLogger(ImageManager.class);
	
	private static final IImageLoader IMAGE_LOADER = UtilLocator.getImageLoader();
	
	/**
	 * Holds the UUIDs already queued, guarded by its own monitor rather than by this. Entries are
	 * only ever added, so one manager never fetches a UUID twice.
	 */
	private Map<UUID, Boolean> downloadingImages = new HashMap();
	

	/**
	 * Stores the image under its UUID with the description "type:description"; type image with an
	 * empty description gives "image:". A null UUID or image is ignored. The put locks on this, so
	 * readers that synchronize on the manager do not see a half-done insert.
	 */
	private void addPicImage(UUID imageUuid, IImage image, String type, String description)
	{
		if ((imageUuid != null) && (image != null))
		{
			image.setDescription(type + ":" + description);
			synchronized (this)
			{
				put(imageUuid, image);
			}
		}
	}
	
	public void loadImages(IParameterSet ps, IRace race)
	{
		logger.debug("Reading images for the race " + race.getName());
		
		List<ImageQueueElement> loadQueue = new ArrayList();
		int i = 1;
		String paramName = "Image" + i;
		// Stops at the first index without ImageNuuid, so Image1, Image2, Image4 loads only the
		// first two.
		for (; ps.isParameter(paramName + "uuid"); paramName = "Image" + i)
		{
			UUID imageUuid = ps.getParameterUUID(paramName + "uuid");
			synchronized(downloadingImages)
			{
				// The check and the mark happen under one lock, so two concurrent calls cannot
				// queue the same UUID.
				if (!downloadingImages.containsKey(imageUuid))
				{
					downloadingImages.put(imageUuid, Boolean.valueOf(true));
					
					String type = "image";
					if (ps.isParameter(paramName + "type")) {
						type = ps.getParameter(paramName + "type");
					}
					String descr = "";
					if (ps.isParameter(paramName + "description")) {
						descr = ps.getParameter(paramName + "description");
					}
					String imageSource = ps.getParameter(paramName + "image");
					// An empty source is logged and not queued, yet its UUID is already marked, so
					// later calls skip it too.
					if ((imageSource == null) || (imageSource.isEmpty()))
					{
						logger.error("The image " + paramName + " is empty");
					}
					else
					{
						loadQueue.add(new ImageQueueElement(imageUuid, type, descr, ps.getParameterURL(paramName + "image")));
					}
				}
			}
			i++;
		}
		// Returns at once, and the images reach the map later. A thread is started even when the
		// queue is empty.
		new ImageLoader(loadQueue, race, ps).start();
	}
}
