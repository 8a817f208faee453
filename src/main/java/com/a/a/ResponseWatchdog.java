/*
 * Timer thread that AudioSender starts after each data command is sent. It sleeps, then, unless a
 * reply or a newer send cancelled it, it either queues the command again with the volume boost
 * toggled or gives up, reports to the ReaderController and clears the outstanding command. Retries
 * are added straight to pending, so retryCount keeps counting across them.
 */
package com.a.a;

final class ResponseWatchdog extends Thread {
    boolean cancelled;
    private AudioSender owner;
    private DataCommand command;

    ResponseWatchdog(AudioSender owner, DataCommand cmd)
    {
        this.cancelled = false;
        this.owner = owner;
        this.command = cmd;
    }

    @Override
    public final void run()
    {
        // Waits 1000 ms normally, 2000 ms during auto-configuration, and 1500 ms for commands
        // carrying more than 200 data bytes outside auto-configuration.
        int sleepTime = 1000;
        if (ReaderConfig.autoConfig) {
            sleepTime = 2000;
        } else {
            if (this.command.getData() != null && this.command.getData().length > 200) {
                sleepTime = 1500;
            }
        }

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        if(!this.cancelled)
        {
            if(this.owner.isAwaitingReply())
            {
                if(this.owner.retryCount <= 0)
                {
                    this.owner.toggleVolumeBoost();
                    this.owner.retryCount++;
                    this.owner.pending.add(this.command);
                    synchronized(this.owner.queueLock)
                    {
                        this.owner.queueLock.notify();
                    }
                }
                else
                {
                    synchronized(ReaderController.responseLock)
                    {
                        ReaderController.responseLock.notify();
                    }
                    this.owner.clearLastCommand();
                }
            }
            else if(ReaderConfig.autoConfig)
            {
                // An unanswered command during auto-configuration ends it: the waiter on
                // responseLock is woken and auto-configuration is turned off.
                this.owner.clearLastCommand();
                synchronized(ReaderController.responseLock)
                {
                    ReaderController.responseLock.notify();
                }
                ReaderConfig.setAutoConfig(false);
            }
            else if(this.owner.retryCount < 4)
            {
                // Each retry flips the boost, so resends alternate between normal and boosted
                // volume until retryCount reaches 4.
                this.owner.toggleVolumeBoost();
                this.owner.retryCount++;
                this.owner.pending.add(this.command);
                synchronized(this.owner.queueLock)
                {
                    this.owner.queueLock.notify();
                }
            }
            else
            {
                // After the last retry the failure is reported: a CRC error if so configured, a
                // false result for code 126, and otherwise a timeout, with the responseLock waiter
                // woken first for the configure command.
                if(ReaderController.crcErrorOnTimeout)
                {
                    this.owner.listener.onError(ReaderError.CRC_ERROR);
                }
                else
                {
                    if(this.owner.lastCommand.getCode() == 126)
                    {
                        this.owner.listener.onResult(false);
                    }
                    else
                    {
                        if(this.owner.lastCommand.getCode() == ReaderController.CONFIGURE_COMMAND)
                        {
                            synchronized(ReaderController.responseLock)
                            {
                                ReaderController.responseLock.notify();
                            }
                        }
                        this.owner.listener.onError(ReaderError.TIMEOUT);
                    }
                }
                this.owner.clearLastCommand();
            }
        }
    }
}
