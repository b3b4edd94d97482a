/*
 * Stands in for the device when BTC.SIMULATE is set. resultFor reads the command code from the
 * first hex byte of a request and returns a canned reply that starts with that code. Codes without
 * a case get sixteen zero bytes.
 */
package net.galrorex.vervve.bluetooth;

import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

public class Simulator {

    /**
     * Reads only the first two characters, so "9C00" gives 9*16 + 12 = 156, which is 0x9C; the
     * string needs at least two characters.
     */
    private static int valueOfOneHexByteString(String hexString){
        char hi = hexString.toUpperCase().charAt(0);
        char lo = hexString.toUpperCase().charAt(1);
        return getValOfHex(hi)*16 + getValOfHex(lo);
    }

    /**
     * Maps letters to their offset from A plus 10, so 'F' gives 15 and 'G' gives 16, while other
     * non-digits give 0. The lowercase branch is never reached from valueOfOneHexByteString, which
     * uppercases first.
     */
    private static int getValOfHex(char h){
        if(h >= 'a' && h <= 'z'){
            return h-'a'+10;
        }else if(h >= 'A' && h <= 'Z'){
            return h-'A'+10;
        }else if(h >= '0' && h <= '9'){
            return h-'0';
        }else{
            return 0;
        }
    }

    public static byte[] resultFor(String request){
        int cmd = valueOfOneHexByteString(request);
        byte[] reqBytes = H.byteArrayFromString(request);
        // Reply for any code without a case below, including 0x0f.
        byte[] bytes = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        switch (cmd){
            case 0x87: byte[] active = {1,0,1};
                int device = H.byteToInt(reqBytes[1]);
                bytes = new byte[]{
                        (byte) cmd, (device >= 0 && device < Globlas.cntDevices()) ? active[device] : 0
                };
                break;
            case 0x88: bytes = new byte[]{
                    (byte) cmd, 0x12
            };break;
            case 0x89: bytes = new byte[]{
                    (byte) cmd, 0x4c
            };break;
            case 0x8a: bytes = new byte[]{
                            (byte) cmd,
                            (byte) 0x91,
                            0x05,
                            0x77,
                            0x01
                    };break;
            case 0x8b:
               bytes = new byte[]{
                    (byte) cmd,
                    0x47,
                    0x69,
                    0x65,
                    0x73,
                    0x65,
                    0x6D,
                    0x61,
                    0x6E,
                    0x6E,
                    0x20,
                    0x56,
                    0x45
            };break;
            case 0x8c:
                bytes = new byte[]{(byte) cmd, 0x52,0x56,0x76,0x45,0x20,0x53,0x69,0x6D,0x00,0x00,0x00,0x00};
                break;
            case 0x9c:
                // Fixed reply to the 9C00 serial read that PasswordActivity sends.
                bytes = new byte[] {(byte) cmd, -86, -69, -52, -35, -18, -1, 0x00, 0x00};
                break;
            case 0x8f: // simulated time offset and intensity curve
                       // Needs at least four request bytes. For reqBytes[3] = 2, t = (int)575.6 =
                       // 575; with reqBytes[2] = 0, b = (int)((-2*0.01 + 0.95)*255) = (int)237.15
                       // = 237, which is sent as (byte)237 = -19.
                       int t = (int)(1439f/5 * reqBytes[3]);
                       int b = (int)((-2 * Math.pow(1.0/5 * reqBytes[3] - 0.5, 2) + 0.95 - reqBytes[2]*0.1f )*255);
                       byte[] hilo = H.hiloByteFromInt(t);
                       // The two bytes of t go out as hilo[1] then hilo[0].
                       bytes = new byte[]{  (byte) cmd, hilo[1], hilo[0], (byte)b };
                       try{
                            // The reply is built synchronously inside BTC.send, so this sleep
                            // holds up the caller by 100 ms.
                            Thread.sleep(100,0);
                       }catch(Exception exp){
                            H.d(exp.getMessage());
                       }
                       break;
            case 0x91:
                       bytes = new byte[]{(byte) cmd, 15,25,12,0,7,6,16 };
                       break;
            case 0x95:
                       bytes = new byte[]{(byte) cmd, 0x56, 0x39, 0x2e, 0x39, 0x39 };
                       break;
            case 0x82:
                       bytes = new byte[]{(byte) cmd, 0x1a, 0x04, (byte) 0xbf, 0x04};
                       break;
            case 0x0f: // Wait
                       // Only adds a delay; the reply stays the sixteen zero bytes.
                       try{
                       Thread.sleep(100,0);
                       }catch(Exception exp){
                           H.d(exp.getMessage());
                       }
                       break;
            case 0x8e:
                       bytes = new byte[]{(byte) cmd, 6 };
                       break;
            case 0xa0:
                       bytes = new byte[]{(byte) cmd, 10 };
                       break;
            case 0xa1: // simulated time offset and intensity curve
                       // Uses the same curve over nine steps with reqBytes[4] and reqBytes[3], so
                       // the request needs five bytes. For both equal to 0, t = 0 and b =
                       // (int)((-0.5 + 0.75)*255) = (int)63.75 = 63.
                       int t3 = (int)(1439f/9 * reqBytes[4]);
                       int b3= (int)((-2 * Math.pow(1.0/9 * reqBytes[4] - 0.5, 2) + 0.75 - reqBytes[3]*0.05f )*255);
                       byte[] hilo3 = H.hiloByteFromInt(t3);
                       bytes = new byte[]{  (byte) cmd, hilo3[1], hilo3[0], (byte)b3 };
                       try{
                           Thread.sleep(100,0);
                       }catch(Exception exp){
                           H.d(exp.getMessage());
                       }
                       break;
        }

        return bytes;
    }
}
