/*
 * Static tables of game assets: classpath image paths, coordinate pairs, groups of short codes,
 * frame sequences, a multi-tap keypad map and a scaled sine table. Matching image and position
 * arrays have equal lengths, five for actions, three for mando, two for phone and magazine.
 * menuOptions alone is not final.
 */
package unnamed;

public final class GameAssets {
    public static final String[] renroliaImages = {"/renrolia.png"};
    public static final String[] salonImages = {"/salon01.png", "/salon02.png", "/salon03.png"};
    public static final String[] marchaImages = {"/chica_marchada_izq.png", "/chica_marchada_der.png"};
    public static short[][] menuOptions = {
        {33, 35, 198, 39}, {37, 36, 38, 192}, {45, 44}, {76, 75}, {75, 76}, {75, 76}
    };
    public static final short[] bedMenuOptions = {40, 41, 42, 43};
    /**
     * The row index equals the keypad digit, and each row ends with that digit, so row 7 holds P,
     * Q, R, S, 7.
     */
    public static final char[][] multiTapChars = {
        {'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}
    };
    public static final String[] actionImages = {
        "/chica_accion_01.png", "/chica_accion_02.png", "/chica_accion_03.png",
        "/chica_accion_04.png", "/chica_accion_05.png"
    };
    /**
     * Each pair lines up by index with the entry in actionImages.
     */
    public static final short[][] actionPositions = {
        {151, 69}, {133, 69}, {130, 69}, {147, 77}, {150, 78}
    };
    /**
     * Each action value is below actionImages' length (5) and each overlay value below its image
     * array's length; the two sequences in a pair are equally long.
     */
    public static final short[] phoneActionFrames = {0, 2, 3, 4};
    public static final short[] phoneOverlayFrames = {-1, -1, 0, 1};
    public static final short[] magazineActionFrames = {0, 1, 3, 4};
    public static final short[] magazineOverlayFrames = {-1, -1, 0, 1};
    public static final short[] mandoActionFrames = {0, 2, 3, 2, 4};
    public static final short[] mandoOverlayFrames = {-1, 0, 1, 0, 2};
    public static final String[] mandoImages = {"/mando_03.png", "/mando_04.png", "/mando_05.png"};
    public static final short[][] mandoPositions = {{129, 102}, {145, 88}, {170, 104}};
    public static final String[] phoneImages = {"/telefono_04.png", "/telefono_05.png"};
    public static final short[][] phonePositions = {{146, 86}, {170, 103}};
    public static final String[] magazineImages = {"/revista_04.png", "/revista_05.png"};
    public static final short[][] magazinePositions = {{145, 81}, {169, 102}};
    // sin(0..84 degrees, 6-degree steps) scaled by 1,000,000
    public static final int[] sinTable = {
        0, 104528, 207911, 309016, 406736, 500000, 587785, 669130,
        743144, 809016, 866025, 913545, 951056, 978147, 994521
    };
}
