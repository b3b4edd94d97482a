package net.galrorex.vervve.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public class Queue {

    private LinkedList<Command> fifo = new LinkedList<>();
    private Command waiting = null;
    private static Queue queue = null;

    /** How long a command waits for its reply before it is given up, in milliseconds. */
    static final long REPLY_TIMEOUT_MS = 5000;
    private final Handler timeouts = new Handler(Looper.getMainLooper());


    public static Queue getInstance(){
        if(queue == null){
            queue = new Queue();
        }
        return queue;
    }

    public synchronized void send(Command command){
        fifo.add(command);
        sendNext();
    }

    public synchronized void setResponseForWaiting(byte[] resp){
        if(waiting != null){
            waiting.setResponse(resp);
        }
    }

    public synchronized void sendNext(){
        if(waiting == null && fifo.size() > 0){
            waiting = fifo.removeFirst();
            waiting.addListener(new ResponseListener() {
                @Override
                public void received(byte[] data) {
                    waiting = null;
                    sendNext();
                }
            });
            final Command sent = waiting;
            waiting.send();
            // A command whose reply never comes is given up, so the commands behind it are still
            // sent.
            timeouts.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (Queue.this) {
                        if (waiting == sent) {
                            waiting = null;
                            sendNext();
                        }
                    }
                }
            }, REPLY_TIMEOUT_MS);
        }else if(waiting == null && fifo.size() == 0){
            // nothing anymore to send
        }
    }

}
