final class FrameThread extends Thread
{

    private GameCanvas canvas;

    FrameThread(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Cycles canvas.mode through 0..5 with no pause until canvas.active turns false.
     */
    public final void run()
    {
            while (canvas.active)
            {
                    if (canvas.mode < 5)
                        canvas.mode++;
                    else
                        canvas.mode = 0;
            }
    }
}
