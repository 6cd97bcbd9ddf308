package util.ui;

public class GraphicsAcceleration {

        /**
         * Turns on the OpenGL Java2D pipeline on Linux, unless the property has already been set.
         */
        public static void enable() {
               // Runs only before Java2D initializes; an explicit setting on the command line
               // takes precedence.
               if (System.getProperty(OS_KEY).toLowerCase().contains("linux") &&
                   System.getProperty(OPENGL_KEY) == null)
                       System.setProperty(OPENGL_KEY, "True");
       }

       private final static String OPENGL_KEY = "sun.java2d.opengl";
       private final static String OS_KEY = "os.name";
}
