/*
 * Simulated connect handling: it validates both replies of a two-message connect exchange. It
 * fills the inherited pObjAdrDescr table with fixed block, base and offset values instead of
 * values read from the first reply. It then reads the application signatures from the second reply
 * and stores signatures 3 and 4 summed into mAppliChecksum.
 */
package com.prinofen.util.control.umas;

import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.IProtocol;
import com.prinofen.util.control.ProtocolException;

import org.apache.log4j.Category;


public class SimuUmas extends Umas implements IProtocol {


    static Category cat = Category.getInstance(Umas.class.getName());


    public void setConnectParam(IMessage[] msg, String param) {
        // msg[0] must carry the object-address reply and msg[1] the signature reply, in that
        // order.
        if (msg.length != 2) {
            throw new ProtocolException("Bad Connect Message Length:" + msg.length);
        }

        byte[] byteResponse = msg[0].getResponse();

        int iByteidx = 0;


        // When transaction numbers are in use, the first two reply bytes are skipped before the
        // extension code.
        if (XactNumberSupported()) {
            iByteidx = 2;
        }

        // The layout is the extension code, one skipped byte, then the response code, which must
        // be the positive code 0xFE.
        if (byteResponse[iByteidx] == UmasCode.EXTENSION_CODE) {
            iByteidx += 2;

            if (byteResponse[iByteidx++] != (byte) UmasCode.POSITIVE_RESPONSE) {
                throw new ProtocolException("Bad Response Code.... Waited:0xFE, Received:" +
                        Integer.toHexString(byteResponse[iByteidx - 1] & 0xFF), ProtocolException.BAD_RESPONSE_CODE);
            }
        } else {
            throw new ProtocolException("Bad Response Code.... Waited:90, Received:" +
                    Integer.toHexString(byteResponse[iByteidx] & 0xFF), ProtocolException.BAD_RESPONSE_CODE);
        }

        byte max = 40;
        for (byte i = 0; i < max; i++) {
            pObjAdrDescr[i] = new ObjAdrDescr();

            // Each descriptor gets 5000 objects and offset 0 unless the switch below overrides it.
            pObjAdrDescr[i].mNb = 5000;
            pObjAdrDescr[i].mOffset = 0;

            // Descriptors 2, 3, 5, 6, 37 and 38 get base 1; all others get base 0.
            if ((i == 2 || i == 3 || i == 5 ||
                    i == 6 || i == 38 || i == 37)) {
                pObjAdrDescr[i].mBase = 1;
            } else {
                pObjAdrDescr[i].mBase = 0;
            }

            // Indices not listed keep their own index as block. Descriptors 1 and 37 share block
            // 38 with descriptor 0 but start at offset 128.
            switch (i) {
                case 0:
                case 1:
                case 37:
                    pObjAdrDescr[i].mBlock = 38;
                    if (i != 0) {
                        pObjAdrDescr[i].mOffset = 128;
                    }
                    break;

                case 3:
                case 38:
                case 40:
                    pObjAdrDescr[i].mBlock = 28;
                    break;

                case 4:
                case 39:
                    pObjAdrDescr[i].mBlock = 44;
                    break;

                case 2:
                    pObjAdrDescr[i].mBlock = 25;
                    break;

                case 5:
                    pObjAdrDescr[i].mBlock = 26;
                    break;

                case 6:
                    pObjAdrDescr[i].mBlock = 27;
                    break;

                default:
                    pObjAdrDescr[i].mBlock = i;
                    break;
            }
        }

        byteResponse = msg[1].getResponse();

        iByteidx = 0;

        if (XactNumberSupported()) {
            iByteidx = 2;
        }

        if (byteResponse[iByteidx] == UmasCode.EXTENSION_CODE) {
            iByteidx += 2;
            if (byteResponse[iByteidx++] != (byte) UmasCode.POSITIVE_RESPONSE) {
                throw new ProtocolException("Bad Response Code.... Waited:0xFE, Received:" +
                        Integer.toHexString(byteResponse[iByteidx - 1] & 0xFF), ProtocolException.BAD_RESPONSE_CODE);
            }
        } else {
            throw new ProtocolException("Bad Response Code.... Waited:90, Received:" +
                    Integer.toHexString(byteResponse[iByteidx] & 0xFF), ProtocolException.BAD_RESPONSE_CODE);
        }


        // After the response code, three bytes are skipped; the next byte is the signature count.
        iByteidx += 3;

        byte nb = byteResponse[iByteidx++];

        long[] pCheckSum = new long[8];

        // The count may not exceed the 8 slots or run past the reply. A count byte of 0x80 or
        // above reads as negative, so the loop below then does nothing.
        if (nb > pCheckSum.length || iByteidx + 4 * nb > byteResponse.length) {
            throw new ProtocolException("Bad Response Length.... Signatures:" + nb + ", Received:" + byteResponse.length);
        }

        for (byte i = 0; i < nb; i++) {
            // Little-endian 32-bit read. The top byte is not masked, so bytes 01 00 00 80 produce
            // -2147483647 before widening to long.
            pCheckSum[i] = ((byteResponse[iByteidx + 3] << 24) |
                       ((byteResponse[iByteidx + 2] & 0xFF) << 16) |
                        (byteResponse[iByteidx + 1] & 0xFF) << 8 |
                         byteResponse[iByteidx] & 0xFF);

            iByteidx += 4;
            cat.debug("Application Signature[" + i + "]=" + pCheckSum[i]);
        }
        // Signatures that were not sent stay 0, so with fewer than five only the signatures that
        // are present add to the sum.
        mAppliChecksum = pCheckSum[3] + pCheckSum[4];
    }
}
