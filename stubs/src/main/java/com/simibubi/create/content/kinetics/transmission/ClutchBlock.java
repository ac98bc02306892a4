// Stand-in for Create's clutch: an encased shaft whose positive side is cut off while powered.
package com.simibubi.create.content.kinetics.transmission;

public class ClutchBlock extends GearshiftBlock {
    public ClutchBlock(Properties properties) {
        super(properties);
    }
}
