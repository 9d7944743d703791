package org.telderia.geek.bdviewer.gui.thumbnail;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;

public final class ThumbNailGeneratorFactory {

    private static final Logger LOG = LoggerBuilder.getLogger(ThumbNailGeneratorFactory.class.getName());

    /**
     * Method to get the right thumbnail generator from the type.
     * @param type
     *            the type of thumbnail which has to be generated
     * @return the thumbnail generator
     */
    public static ThumbNailGenerator getGenerator(final ThumbNailType type) {
        // A null type throws NullPointerException at the switch. A type with no case here logs an
        // error and returns null, so callers must check the result.
        switch (type) {
        case MINI_BITMAP:
            return MiniBitmapThumbNailGenerator.getInstance();
        case PAGE_NUMBER:
            return PageNumberThumbNailGenerator.getInstance();
        default:
            LOG.error("Unable to find ThumbNailGenerator for type : " + type);
            return null;
        }
    }
}
