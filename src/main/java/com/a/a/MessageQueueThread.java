package com.a.a;

final class MessageQueueThread extends Thread {
    boolean stopped = false;
    private AudioSender owner;

    MessageQueueThread(AudioSender l)
    {
        this.stopped = false;
        this.owner = l;
    }

    @Override
    public final void run()
    {
        while(!this.stopped)
        {
            while(!this.stopped && this.owner.pending.size() <= 0)
            {
                synchronized(this.owner.queueLock)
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
