/*
 * Represents a team that groups moving competitors and is filled from a parameter set. readParams
 * reads the team's id, name and type under a key prefix. It then resolves numbered member ids
 * through a competitor map and links each competitor found back to this team. Several interface
 * methods are not implemented and throw UnsupportedOperationException.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.data.ICompetitorMap;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.model.lib.api.attachment.AbstractAttachable;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.swing.ImageIcon;

public class Team extends AbstractAttachable implements ITeam {
    
    private static final Logger logger = Logger.getLogger(Team.class);
    private  UUID uuid;
    private String name = "";
    protected String nameShort = "";
    protected String type = "";
    /**
     * Holds members in the order they were read; readParams appends to this list without clearing
     * it, so a second call adds the members again.
     */
    private List<IMovingCompetitor> competitors = new LinkedList<IMovingCompetitor>();
    protected ImageIcon teamImage = null;
    protected ImageIcon teamIcon = null;
    
    /**
     * Returns the list itself, so changes made by a caller show up in the team.
     */
    public List<IMovingCompetitor> getTeamCompetitors() {
        return competitors;
    }
    
    public void readParams(IParameterSet params, String prefix, ICompetitorMap competitorMap) {
        logger.debug("Team reading: "+prefix);
       // Keys are the prefix followed by a fixed suffix; for example, prefix "T1" reads "T1UUID",
       // "T1name" and "T1type". Name and type stay "" when their key is absent.
       uuid = params.getParameterUUID(prefix + "UUID");
       if (params.isParameter(prefix + "name")) name = params.getParameter(prefix + "name");
       if (params.isParameter(prefix + "type")) type = params.getParameter(prefix + "type");
        // get the competitors which are participating in this team
        String compPrefix = prefix + "Comp1";
        int num =1;        
        // Reads Comp1UUID, Comp2UUID and so on until the first missing index; with Comp1, Comp2
        // and Comp4 present, Comp4 is never read.
        while(params.isParameter(compPrefix + "UUID")) {
            // The cast requires map entries to be MovingCompetitor; an id with no map entry is
            // skipped, but numbering still advances.
            MovingCompetitor comp = (MovingCompetitor) competitorMap.get(params.getParameterUUID(compPrefix + "UUID"));
            if(comp != null) {
                competitors.add(comp);
                // Sets the back-link from the competitor to this team.
                comp.setTeam(this);
                logger.debug("Team competitor added: "+compPrefix+" "+comp.getId());
            }
            compPrefix = prefix + "Comp" + (++num);
        }
    }
    
    @Override
    public UUID getId() {
        return uuid;
    }

    public void setId(UUID uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        // Description, nationality, picture, icon, serialize and getSize all throw, so callers
        // must not use them on a Team.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getNationality() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IImage getPicture() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IImage getIcon() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void serialize(ByteBuffer buffer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getSize() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
