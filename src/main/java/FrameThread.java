final class FrameThread extends Thread
{

    private GameCanvas canvas;

    FrameThread(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Cycles canvas.loadingDots through 0..5 with no pause until canvas.active turns false.
     */
    public final void run()
    {
            while (canvas.active)
            {
                    if (canvas.loadingDots < 5)
                        canvas.loadingDots++;
                    else
                        canvas.loadingDots = 0;
            }
    }
}
