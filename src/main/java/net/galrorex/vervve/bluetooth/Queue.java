package net.galrorex.vervve.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public class Queue {

    private LinkedList<Command> fifo = new LinkedList<>();
    private Command waiting = null;
    private static Queue queue = null;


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
            // A command whose reply never comes is given up after the five seconds that BTC.rw
            // waits, so the commands behind it are still sent.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (Queue.this) {
                        if (waiting == sent) {
                            waiting = null;
                            sendNext();
                        }
                    }
                }
            }, 5000);
        }else if(waiting == null && fifo.size() == 0){
            // nothing anymore to send
        }
    }

}
