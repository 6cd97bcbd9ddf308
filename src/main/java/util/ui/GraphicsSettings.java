package util.ui;

import java.awt.GraphicsEnvironment;

public class GraphicsSettings {

        /**
         * Use <code>-Dse.lth.cs.lower_frame_rate=true</code> on JVM command line in order
         * to request a lowered frame rate.
         *
         * The property key corresponding to above argument
         */
        private static final String LOWERED_FRAME_RATE_KEY = "se.lth.cs.lower_frame_rate";

        /**
         * Indicates whether a lowered frame rate has been requested.
         */
        public static final boolean LOWERED_FRAME_RATE_REQUESTED = Boolean.getBoolean(LOWERED_FRAME_RATE_KEY);

         /**
          * Indicates whether the default screen uses a scaling transform (e.g. a double-resolution display),
          * unless a lowered frame rate has been requested.
          *  */
         public static final boolean PIXEL_DOUBLE_DISPLAY_DETECTED =
                 !GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform().isIdentity()
                         && !GraphicsSettings.LOWERED_FRAME_RATE_REQUESTED;


}
