package net.galrorex.vervve.bluetooth;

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
            waiting.send();
        }else if(waiting == null && fifo.size() == 0){
            // nothing anymore to send
        }
    }

}
