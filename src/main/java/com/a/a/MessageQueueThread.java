/*
 * Consumes an AudioSender's pending list: it waits on queueLock until a command arrives or stopped
 * is set, then removes the oldest command and transmits it outside the lock, so the lock is free
 * during playback.
 */
package com.a.a;

final class MessageQueueThread extends Thread {
    boolean stopped = false;
    private AudioSender owner;

    MessageQueueThread(AudioSender owner)
    {
        this.stopped = false;
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        while(!this.stopped)
        {
            synchronized(this.owner.queueLock)
            {
                while(!this.stopped && this.owner.pending.size() <= 0)
                {
                    try {
                        this.owner.queueLock.wait();
                    } catch (InterruptedException ex) {}
                }
            }

            if(!this.stopped)
            {
                this.owner.transmit((Command)this.owner.pending.remove(0));
            }
        }
    }
}
