/*
 * Holds one competitor's profile (names, description, nationality, colour, images, two handicap
 * values, class, team and two flags) and turns it into bytes and back. The ByteBuffer constructor
 * reads the fields in exactly the order serialize writes them, after the metadata handled by the
 * superclass. The no-argument serialize allocates a buffer of getSize bytes, so getSize, serialize
 * and that constructor must change together. Setting the class goes through setCompetitorClass,
 * which also registers the competitor with that class, while copy overwrites every profile field
 * from another instance by reference.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class Competitor extends AbstractMetadataContainer implements ICompetitor {
    private static final Logger LOGGER = Logger.getLogger(Competitor.class);
    /**
     * The icon is neither written by serialize nor read back, so it lives only in memory, set
     * through setIcon or copy.
     */
    protected IImage icon;
    protected String firstName;
    protected String lastName;
    protected String shortName;
    protected String description;
    protected String nationality;
    protected IColor color;
    protected float handicapToT;
    protected float handicapToD;
    protected IImage picture;
    protected ICompetitorClass competitorClass;
    protected ITeam team;
    protected boolean favourite;
    protected boolean isNonCompeting;

    /**
     * Starts with no class or team; getSize and serialize dereference both, so they must be set
     * before either is called.
     */
    public Competitor(UUID id, String firstName, String lastName,
                      String shortName) {
        super(id, null);
        this.firstName = firstName;
        this.lastName = lastName;
        this.shortName = shortName;
    }
    
    /**
     * Reads in the same order serialize writes; reordering one side without the other shifts every
     * later field.
     */
    public Competitor(ByteBuffer buf) {
        super(buf);
        this.firstName = SerializationHelper.getString(buf);
        this.lastName = SerializationHelper.getString(buf);
        this.shortName = SerializationHelper.getString(buf);
        this.description = SerializationHelper.getString(buf);
        this.nationality = SerializationHelper.getString(buf);
        this.color = SerializationHelper.getColor(buf);
        // Handicaps travel as 8-byte doubles and are narrowed back to float here.
        this.handicapToT = (float) buf.getDouble();
        this.handicapToD = (float) buf.getDouble();
        // A malformed image URL is logged and leaves picture null, and reading goes on with the
        // class and team that follow.
        try {
            this.picture = SerializationHelper.getIImage(buf);
        } catch (MalformedURLException e) {
            LOGGER.error("Impossible to serialize the image", e);
        }
        // The class is decoded from the same buffer into a fresh CompetitorClass whose member map
        // is empty, and this competitor is not added to it.
        this.competitorClass = new CompetitorClass(buf);
        this.team = new Team(buf);
        this.favourite = SerializationHelper.getBoolean(buf);
        this.isNonCompeting = SerializationHelper.getBoolean(buf);
    }

    /**
     * The ternary spans the whole concatenation: a null first name yields the last name alone,
     * otherwise first and last are joined by a space, so Ada and Lovelace give Ada Lovelace.
     */
    public String getName() {
        return firstName == null ? lastName : firstName
                + (" " + lastName);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public ITeam getTeam() {
        return team;
    }

    public ICompetitorClass getCompetitorClass() {
        return competitorClass;
    }

    public String getNationality() {
        return nationality;
    }

    public IColor getColor() {
        return color;
    }

    public IImage getPicture() {
        return picture;
    }

    public IImage getIcon() {
        return icon;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setColor(IColor color) {
        this.color = color;
    }

    public void setPicture(IImage picture) {
        this.picture = picture;
    }

    public void setIcon(IImage icon) {
        this.icon = icon;
    }

    public void setTeam(ITeam team) {
        this.team = team;
    }

    public void setCompetitorClass(ICompetitorClass competitorClass) {
        // A null argument is ignored and the current class kept. The cast accepts only
        // CompetitorClass instances; the competitor is added to the new class's members and is not
        // removed from any previous class.
        if (competitorClass != null) {
            this.competitorClass = competitorClass;
            ((CompetitorClass) competitorClass).addCompetitor(this);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": " + this.shortName;
    }

    @Override
    public float getHandicapToT() {
        return handicapToT;
    }

    @Override
    public float getHandicapToD() {
        return handicapToD;
    }

    public void setHandicapToT(float handicapToT) {
        this.handicapToT = handicapToT;
    }

    public void setHandicapToD(float handicapToD) {
        this.handicapToD = handicapToD;
    }


    public boolean isFavourite() {
        return favourite;
    }
    
    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public boolean isNonCompeting() {
        return isNonCompeting;
    }

    public void setNonCompeting(Boolean nonCompeting) {
        // A null Boolean is stored as false.
        this.isNonCompeting = nonCompeting == null ? false : nonCompeting;
    }

    @Override
    public int getSize() {
        // Starts from a fixed 38 bytes plus the superclass's size; strings, colour and picture add
        // their encoded size only when non-null, and the two trailing 4s match the two flags
        // written as ints.
        int l = 38;
        l += super.getSize();
        if (firstName != null)
            l += SerializationHelper.getStringSize(firstName);
        if (lastName != null)
            l += SerializationHelper.getStringSize(lastName);
        if (shortName != null)
            l += SerializationHelper.getStringSize(shortName);
        if (description != null)
            l += SerializationHelper.getStringSize(description);
        if (nationality != null)
            l += SerializationHelper.getStringSize(nationality);
        if (color != null)
            l += color.getSize();
        if (picture != null)
            l += picture.getSize();
        l += competitorClass.getSize();
        l += team.getSize();
        l+=4;
        l+=4;
        return l;
    }

    @Override
    public void serialize(ByteBuffer buf) {
        super.serialize(buf);
        SerializationHelper.putString(buf, firstName);
        SerializationHelper.putString(buf, lastName);
        SerializationHelper.putString(buf, shortName);
        SerializationHelper.putString(buf, description);
        SerializationHelper.putString(buf, nationality);
        SerializationHelper.putIColor(buf, color);
        buf.putDouble(this.handicapToT);
        buf.putDouble(this.handicapToD);
        SerializationHelper.putIImage(buf, picture);
        competitorClass.serialize(buf);
        team.serialize(buf);
        // Each flag is written as a 4-byte int, 1 for true and 0 for false.
        buf.putInt(favourite ? 1 : 0);
        buf.putInt(isNonCompeting ? 1 : 0);
    }

    public byte[] serialize() {
        // The buffer is exactly getSize bytes, so if getSize undercounts what serialize writes, a
        // BufferOverflowException follows.
        ByteBuffer bbuf = ByteBuffer.allocate(getSize());
        serialize(bbuf);
        return bbuf.array();
    }

    /**
     * Copies references, not deep copies, so class, team, colour and images are shared with the
     * source; the id is untouched and the competitor is not added to the copied class's members.
     * Metadata is copied as text only when both sides already have metadata.
     */
    public void copy(Competitor from) {
        this.color = from.color;
        this.competitorClass = from.competitorClass;
        this.description = from.description;
        this.firstName = from.firstName;
        this.handicapToD = from.handicapToD;
        this.handicapToT = from.handicapToT;
        this.icon = from.icon;
        this.lastName = from.lastName;
        this.nationality = from.nationality;
        this.picture = from.picture;
        this.shortName = from.shortName;
        this.team = from.team;
        this.favourite = from.favourite;
        this.isNonCompeting = from.isNonCompeting;
        if (this.metadata != null && from.metadata != null) {
            this.setMetadata(from.metadata.getText());
        }
    }
}
