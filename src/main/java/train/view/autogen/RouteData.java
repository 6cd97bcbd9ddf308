package train.view.autogen;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;

public class RouteData {
    public static final String[] ROUTES = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    public static final Shape[][] SHAPES;

    static {
        SHAPES = new Shape[][]{
                {
                        new Line2D.Float(150f, 350f, 950f, 350f),
                        new Arc2D.Float(850f, 350f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1050f, 450f, 1050f, 450f),
                        new Arc2D.Float(850f, 350f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(950f, 550f, 150f, 550f),
                        new Arc2D.Float(50f, 350f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(50f, 450f, 50f, 450f),
                        new Arc2D.Float(50f, 350f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Line2D.Float(350f, 150f, 450f, 150f),
                        new Arc2D.Float(350f, 150f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(550f, 250f, 550f, 950f),
                        new Arc2D.Float(350f, 850f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(450f, 1050f, 350f, 1050f),
                        new Arc2D.Float(250f, 850f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(250f, 950f, 250f, 250f),
                        new Arc2D.Float(250f, 150f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Line2D.Float(150f, 50f, 650f, 50f),
                        new Arc2D.Float(550f, 50f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(750f, 150f, 750f, 150f),
                        new Arc2D.Float(550f, 50f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(650f, 250f, 150f, 250f),
                        new Arc2D.Float(50f, 50f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(50f, 150f, 50f, 150f),
                        new Arc2D.Float(50f, 50f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Line2D.Float(150f, 650f, 850f, 650f),
                        new Arc2D.Float(750f, 650f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(950f, 750f, 950f, 750f),
                        new Arc2D.Float(750f, 650f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(850f, 850f, 150f, 850f),
                        new Arc2D.Float(50f, 650f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(50f, 750f, 50f, 750f),
                        new Arc2D.Float(50f, 650f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Line2D.Float(150f, 950f, 750f, 950f),
                        new Arc2D.Float(650f, 950f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(850f, 1050f, 850f, 1050f),
                        new Arc2D.Float(650f, 950f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(750f, 1150f, 150f, 1150f),
                        new Arc2D.Float(50f, 950f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(50f, 1050f, 50f, 1050f),
                        new Arc2D.Float(50f, 950f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Line2D.Float(150f, 1250f, 850f, 1250f),
                        new Arc2D.Float(750f, 1250f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(950f, 1350f, 950f, 1350f),
                        new Arc2D.Float(750f, 1250f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(850f, 1450f, 150f, 1450f),
                        new Arc2D.Float(50f, 1250f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(50f, 1350f, 50f, 1350f),
                        new Arc2D.Float(50f, 1250f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Arc2D.Float(1250f, 50f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1250f, 150f, 1250f, 150f),
                        new Arc2D.Float(1250f, 50f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1350f, 250f, 1750f, 250f),
                        new Arc2D.Float(1650f, 50f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1850f, 150f, 1850f, 150f),
                        new Arc2D.Float(1650f, 50f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1750f, 50f, 1350f, 50f)
                },
                {
                        new Arc2D.Float(1250f, 350f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1250f, 450f, 1250f, 450f),
                        new Arc2D.Float(1250f, 350f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1350f, 550f, 1750f, 550f),
                        new Arc2D.Float(1650f, 350f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1850f, 450f, 1850f, 450f),
                        new Arc2D.Float(1650f, 350f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1750f, 350f, 1350f, 350f)
                },
                {
                        new Arc2D.Float(150f, 450f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(150f, 550f, 150f, 1250f),
                        new Arc2D.Float(150f, 1150f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(250f, 1350f, 250f, 1350f),
                        new Arc2D.Float(150f, 1150f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(350f, 1250f, 350f, 550f),
                        new Arc2D.Float(150f, 450f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(250f, 450f, 250f, 450f)
                },
                {
                        new Arc2D.Float(450f, 450f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(450f, 550f, 450f, 1250f),
                        new Arc2D.Float(450f, 1150f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(550f, 1350f, 550f, 1350f),
                        new Arc2D.Float(450f, 1150f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(650f, 1250f, 650f, 550f),
                        new Arc2D.Float(450f, 450f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(550f, 450f, 550f, 450f)
                },
                {
                        new Arc2D.Float(950f, 50f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(950f, 150f, 950f, 550f),
                        new Arc2D.Float(950f, 450f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1050f, 650f, 1050f, 650f),
                        new Arc2D.Float(950f, 450f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1150f, 550f, 1150f, 150f),
                        new Arc2D.Float(950f, 50f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1050f, 50f, 1050f, 50f)
                },
                {
                        new Arc2D.Float(750f, 150f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(750f, 250f, 750f, 850f),
                        new Arc2D.Float(750f, 750f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(850f, 950f, 1250f, 950f),
                        new Arc2D.Float(1150f, 750f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1350f, 850f, 1350f, 250f),
                        new Arc2D.Float(1150f, 150f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1250f, 150f, 850f, 150f)
                },
                {
                        new Arc2D.Float(1450f, 150f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1450f, 250f, 1450f, 550f),
                        new Arc2D.Float(1450f, 450f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1550f, 650f, 1550f, 650f),
                        new Arc2D.Float(1450f, 450f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1650f, 550f, 1650f, 250f),
                        new Arc2D.Float(1450f, 150f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1550f, 150f, 1550f, 150f)
                },
                {
                        new Arc2D.Float(1750f, 150f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1750f, 250f, 1750f, 750f),
                        new Arc2D.Float(1750f, 650f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1850f, 850f, 1850f, 850f),
                        new Arc2D.Float(1750f, 650f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1950f, 750f, 1950f, 250f),
                        new Arc2D.Float(1750f, 150f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1850f, 150f, 1850f, 150f)
                },
                {
                        new Line2D.Float(1450f, 850f, 1550f, 850f),
                        new Arc2D.Float(1450f, 850f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1650f, 950f, 1650f, 1350f),
                        new Arc2D.Float(1450f, 1250f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1550f, 1450f, 1450f, 1450f),
                        new Arc2D.Float(1350f, 1250f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1350f, 1350f, 1350f, 950f),
                        new Arc2D.Float(1350f, 850f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Line2D.Float(1650f, 650f, 1750f, 650f),
                        new Arc2D.Float(1650f, 650f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1850f, 750f, 1850f, 1250f),
                        new Arc2D.Float(1650f, 1150f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1750f, 1350f, 1650f, 1350f),
                        new Arc2D.Float(1550f, 1150f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1550f, 1250f, 1550f, 750f),
                        new Arc2D.Float(1550f, 650f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Arc2D.Float(650f, 250f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(850f, 250f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(950f, 450f, 1450f, 450f),
                        new Arc2D.Float(1350f, 450f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1550f, 550f, 1550f, 650f),
                        new Arc2D.Float(1350f, 550f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1450f, 750f, 950f, 750f),
                        new Arc2D.Float(850f, 550f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Line2D.Float(850f, 650f, 850f, 550f),
                        new Arc2D.Float(650f, 450f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Arc2D.Float(650f, 250f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(650f, 250f, 200f, 200f, 180f, -90f, Arc2D.OPEN)
                },
                {
                        new Arc2D.Float(750f, 1050f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(750f, 1150f, 750f, 1250f),
                        new Arc2D.Float(750f, 1150f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(850f, 1350f, 1350f, 1350f),
                        new Arc2D.Float(1250f, 1150f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1450f, 1250f, 1450f, 850f),
                        new Arc2D.Float(1450f, 750f, 200f, 200f, 180f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1550f, 750f, 1650f, 750f),
                        new Arc2D.Float(1550f, 750f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1750f, 850f, 1750f, 950f),
                        new Arc2D.Float(1550f, 850f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1650f, 1050f, 850f, 1050f)
                },
                {
                        new Arc2D.Float(950f, 850f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(950f, 950f, 950f, 1150f),
                        new Arc2D.Float(950f, 1050f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Arc2D.Float(950f, 1050f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1150f, 1150f, 1150f, 950f),
                        new Arc2D.Float(1150f, 850f, 200f, 200f, 180f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1250f, 850f, 1350f, 850f),
                        new Arc2D.Float(1250f, 650f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Arc2D.Float(1250f, 650f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1350f, 650f, 1250f, 650f),
                        new Arc2D.Float(1150f, 650f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Arc2D.Float(950f, 650f, 200f, 200f, 0f, -90f, Arc2D.OPEN)
                },
                {
                        new Arc2D.Float(1050f, 950f, 200f, 200f, 180f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1150f, 1150f, 1650f, 1150f),
                        new Arc2D.Float(1550f, 950f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Arc2D.Float(1750f, 950f, 200f, 200f, 180f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(1750f, 950f, 200f, 200f, 90f, -90f, Arc2D.OPEN),
                        new Line2D.Float(1950f, 1050f, 1950f, 1350f),
                        new Arc2D.Float(1750f, 1250f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(1750f, 1250f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(1550f, 1250f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1650f, 1250f, 1350f, 1250f),
                        new Arc2D.Float(1250f, 1250f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Arc2D.Float(1050f, 1250f, 200f, 200f, 0f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(1050f, 1250f, 200f, 200f, 270f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(1050f, 1250f, 200f, 200f, 180f, -90f, Arc2D.OPEN),
                        new Arc2D.Float(1050f, 1050f, 200f, 200f, -90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1250f, 1150f, 1250f, 650f),
                        new Arc2D.Float(1050f, 550f, 200f, 200f, 0f, 90f, Arc2D.OPEN),
                        new Arc2D.Float(1050f, 550f, 200f, 200f, 90f, 90f, Arc2D.OPEN),
                        new Line2D.Float(1050f, 650f, 1050f, 1050f)
                }
        };
    }

    public static final int[] COLORS;

    static {
        COLORS = new int[]{
                0x000080,
                0x9C6114,
                0xADCAB8,
                0xE9C4C7,
                0xB9D3DC,
                0x800000,
                0x800080,
                0x8A2BE2,
                0xBC8F8F,
                0xFF0000,
                0x0000FF,
                0x00FF00,
                0xFFC800,
                0xFF00FF,
                0x00FFFF,
                0x808080,
                0x000000,
                0xC0C0C0,
                0xFFFF00,
                0xFFAFAF
        };
    }
}
