// Stand-in for the Movaya try-and-buy wrapper: it answers as for a player who has not bought, so the trial runs.
package com.movaya;

import javax.microedition.midlet.MIDlet;

public abstract class M123456 extends MIDlet {

    /** Set once the wrapped game has been constructed. */
    private boolean constructed = false;

    public abstract void constructor_123456();

    protected abstract void startApp_123456();

    /** Not bought: no purchase screen is offered here, the trial starts. */
    protected void tryNBuy_123456() {
        if (!constructed) {
            constructed = true;
            constructor_123456();
        }
        startApp_123456();
    }
}
