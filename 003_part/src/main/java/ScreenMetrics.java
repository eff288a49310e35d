/**
 * Supplies a fixed 400 by 240 screen size and layout coordinates computed once from it, as
 * constants visible to every implementing class.
 */
public interface ScreenMetrics {
    int screenWidth = computeScreenWidth();
    int screenHeight = computeScreenHeight();

    // 아래의 변수들은 화면의 크기와 관련된 변수들이에요.
    int centerX = screenWidth / 2;
    int centerY = screenHeight / 2;
    int quarterWidth = screenWidth / 4;
    /**
     * With 400x240 the values come out as bottomY 240*3/4-40 = 140, rightPanelX 84, footerY 231,
     * leftEdgeX 115, topBlockY 35 and bottomBlockY 205.
     */
    int bottomY = (screenHeight * 3 / 4) - 40;
    int quarterWidthAlt = screenWidth / 4;
    int twoThirdsWidth = screenWidth * 2 / 3;
    int centerYAlt = centerY;
    int rightPanelX = screenWidth - 316;
    int leftButtonX = centerX - 50;
    int footerY = screenHeight - 9;
    int rightButtonX = centerX + 60;
    int lowerY = screenHeight - 50;
    int rightEdgeX = screenWidth - 55 - 16;
    int leftEdgeX = ((centerX - 75) - 10);
    int topBlockY = ((centerY - 75) - 10);
    int bottomBlockY = centerY + 75 + 10;

    static int computeScreenWidth() {
        return 400;
    }

    static int computeScreenHeight() {
        return 240;
    }
}
