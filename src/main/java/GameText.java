/**
 * The help page text.
 */
public class GameText {
    /**
     * Unicode escapes keep the source ASCII; each '\n' ends a line, and an empty line separates
     * the sections.
     */
    static String helpText = "H\u01b0\u1edbng d\u1eabn:\n\n[Th\u1ee7 thu\u1eadt]\n> Ph\u00edm 3: Th\u00e0nh c\u00e1 b\u1ef1 \n> Ph\u00edm 1: D\u1eebng th\u1eddi gian\n> Ph\u00edm 5: T\u0103ng t\u1ed1c l\u01b0\u1edbt \n\n[Di chuy\u1ec3n]\n>Ph\u00edm 2: L\u00ean \n>Ph\u00edm 4: Tr\u00e1i\n>Ph\u00edm 6: Ph\u1ea3i\n>Ph\u00edm 8: Xu\u1ed1ng";
}
