/*
 * Holds byte lookup tables that are parsed from colon-separated hex text when the class loads and
 * grouped into two public tables of four rows each. The steam table reuses one private row for its
 * first three entries, and the third row of the fire table is left all zero.
 */
package wash.simulation.view.autogen;

import java.util.HexFormat;

public class HeatData
{
    /**
     * The parser expects byte pairs separated by ':'. Malformed text makes parseHex throw, and
     * during static initialisation that surfaces as ExceptionInInitializerError, which leaves the
     * class unusable.
     */
    private static final HexFormat FMT = HexFormat.ofDelimiter(":");
    /**
     * This field must stay declared above STEAM_COLORING. Static fields initialise in text order,
     * so a later declaration would leave those rows null.
     */
    private static final byte[] STEAM_INTENSITY = FMT.parseHex("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:01:02:03:04:05:05:06:07:09:0a:0b:0c:0d:0f:10:12:13:15:16:18:1a:1c:1e:20:22:25:27:2a:2d:2f:32:36:39:3c:40:44:48:4c:50:55:59:5e:62:67:6c:71:76:7b:7f:84:89:8d:92:96:9a:9e:a2:a5:a9:ac:af:b2:b5:b8:bb:bd:c0:c2:c4:c6:c8:ca:cc:cd:cf:d0:d2:d3:d5:d6:d7:d8:d9:da:db:dc:dd:de:df:e0:e1:e2:e2:e3:e4:e4:e5:e6:e6:e7:e8:e8:e9:e9:ea:ea:eb:eb:ec:ec:ec:ed:ed:ee:ee:ee:ef:ef:ef:f0:f0:f0:f1:f1:f1:f2:f2:f2:f2:f3:f3:f3:f3:f4:f4:f4:f4:f5:f5:f5:f5:f5:f6:f6:f6:f6:f6:f7:f7:f7:f7:f7:f7:f8:f8:f8:f8:f8:f8:f9:f9:f9:f9:f9:f9:f9:fa:fa:fa:fa:fa:fa:fa:fa:fa:fb:fb:fb:fb:fb:fb:fb:fb:fb:fc:fc:fc:fc:fc:fc:fc:fc:fc:fc:fc:fd:fd:fd:fd:fd:fd:fd:fd:fd:fd:fd:fd:fd:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff");

    /**
     * Java bytes are signed, so entries from 80 hex upward read as negative, and readers need
     * value & 0xff to get 0 to 255. The rows are mutable arrays shared by every user of this
     * class.
     */
    public static final byte[][] FIRE_COLORING = new byte[][] {
            FMT.parseHex("00:00:00:00:00:01:01:01:01:01:01:02:02:02:02:02:02:03:03:03:03:03:04:04:04:04:05:05:05:05:06:06:06:06:07:07:07:08:08:08:09:09:09:0a:0a:0a:0b:0b:0c:0c:0d:0d:0e:0e:0f:0f:10:10:11:11:12:13:13:14:15:15:16:17:18:19:19:1a:1b:1c:1d:1e:20:21:22:23:25:26:28:29:2b:2d:2e:30:32:34:37:39:3b:3e:41:43:46:4a:4d:50:54:57:5b:5f:63:68:6c:70:75:79:7e:82:87:8b:90:94:98:9c:a0:a4:a8:ab:af:b2:b5:b8:bb:bd:c0:c2:c5:c7:c9:cb:cd:cf:d1:d2:d4:d5:d7:d8:d9:db:dc:dd:de:df:e0:e1:e2:e3:e4:e4:e5:e6:e7:e7:e8:e9:e9:ea:eb:eb:ec:ec:ed:ed:ee:ee:ef:ef:f0:f0:f0:f1:f1:f2:f2:f2:f3:f3:f3:f4:f4:f4:f5:f5:f5:f5:f6:f6:f6:f7:f7:f7:f7:f7:f8:f8:f8:f8:f9:f9:f9:f9:f9:f9:fa:fa:fa:fa:fa:fb:fb:fb:fb:fb:fb:fb:fc:fc:fc:fc:fc:fc:fc:fd:fd:fd:fd:fd:fd:fd:fd:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff"),
            FMT.parseHex("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:01:01:01:01:01:01:01:01:01:02:02:02:02:02:02:02:03:03:03:03:03:03:03:04:04:04:04:04:04:05:05:05:05:05:06:06:06:06:07:07:07:07:08:08:08:09:09:09:0a:0a:0a:0b:0b:0b:0c:0c:0d:0d:0e:0e:0f:0f:10:11:11:12:13:13:14:15:16:17:18:19:1a:1b:1c:1d:1f:20:22:23:25:27:29:2b:2e:30:33:36:39:3d:40:44:49:4e:53:58:5e:64:6b:72:79:80:86:8d:94:9b:a1:a7:ac:b1:b6:bb:bf:c2:c6:c9:cc:cf:d1:d4:d6:d8:da:dc:dd:df:e0:e2:e3:e4:e5:e6:e7:e8:e9:ea:eb:ec:ec:ed:ee:ee:ef:f0:f0:f1:f1:f2:f2:f3:f3:f4:f4:f4:f5:f5:f5:f6:f6:f6:f7:f7:f7:f8:f8:f8:f8:f9:f9:f9:f9:fa:fa:fa:fa:fa:fb:fb:fb:fb:fb:fb:fc:fc:fc:fc:fc:fc:fc:fd:fd:fd:fd:fd:fd:fd:fe:fe:fe:fe:fe:fe:fe:fe:fe:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff"),
            new byte[256],
            FMT.parseHex("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:01:01:02:02:03:03:04:05:05:06:07:08:08:09:0a:0b:0c:0d:0e:0f:11:12:13:15:17:18:1a:1c:1e:21:23:26:29:2c:2f:33:37:3b:40:45:4a:50:56:5d:63:6b:72:79:80:88:8f:96:9c:a2:a8:ad:b2:b7:bb:bf:c3:c6:c9:cc:cf:d2:d4:d6:d8:da:dc:dd:df:e0:e1:e3:e4:e5:e6:e7:e8:e9:ea:eb:eb:ec:ed:ed:ee:ef:ef:f0:f0:f1:f1:f2:f2:f3:f3:f4:f4:f4:f5:f5:f5:f6:f6:f6:f7:f7:f7:f8:f8:f8:f8:f9:f9:f9:f9:f9:fa:fa:fa:fa:fa:fb:fb:fb:fb:fb:fc:fc:fc:fc:fc:fc:fc:fd:fd:fd:fd:fd:fd:fd:fe:fe:fe:fe:fe:fe:fe:fe:fe:fe:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff:ff"),
    };

    /**
     * Rows 0 to 2 are the same array object, so a write through any one of them shows in all
     * three.
     */
    public static final byte[][] STEAM_COLORING = new byte[][] {
            STEAM_INTENSITY,
            STEAM_INTENSITY,
            STEAM_INTENSITY,
            FMT.parseHex("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:01:01:02:02:03:03:04:04:05:05:06:07:07:08:09:09:0a:0b:0b:0c:0d:0d:0e:0f:10:11:11:12:13:14:15:16:17:18:19:1a:1b:1c:1d:1e:1f:20:22:23:24:25:27:28:2a:2b:2d:2e:30:31:33:35:36:38:3a:3c:3e:3f:41:43:46:48:4a:4c:4e:51:53:55:58:5a:5d:5f:62:64:67:69:6c:6f:71:74:77:7a:7c:7f:82:84:87:8a:8c:8f:92:94:97:99:9c:9e:a1:a3:a6:a8:aa:ac:af:b1:b3:b5:b7:b9:bb:bd:bf:c0:c2:c4:c6:c7:c9:ca:cc:cd:cf:d0:d2:d3:d4:d6:d7:d8:d9:da:dc:dd:de:df:e0:e1:e2:e3:e4:e5:e5:e6:e7:e8:e9:ea:ea:eb:ec:ed:ed:ee:ef:ef:f0:f1:f1:f2:f2:f3:f4:f4:f5:f5:f6:f6:f7:f7:f8:f8:f9:f9:fa:fa:fa:fb:fb:fc:fc:fd:fd:fd:fe:fe:fe:ff:ff:ff"),
    };

}
