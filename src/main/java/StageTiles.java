/**
 * Eighteen unit directions in thousandths, 20 degrees apart from 0 degrees, so entry d + 9 points
 * the opposite way of entry d.
 */
public class StageTiles {
    static final int[] dirX = {1000, 940, 766, 500, 174, -174, -500, -766, -940, -1000, -940, -766, -500, -174, 174, 500, 766, 940};
    static final int[] dirY = {0, 342, 643, 866, 985, 985, 866, 643, 342, 0, -342, -643, -866, -985, -985, -866, -643, -342};
}
