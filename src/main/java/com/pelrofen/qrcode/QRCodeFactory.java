/*
 * Builds a card's vCard text and renders it as a QR code bitmap through the shared engine.
 */
package com.pelrofen.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelrofen.camcardhd.model.CardUtils;

public class QRCodeFactory
{
    public static Bitmap createQRImageFromVCard(long id, Context context)
    {
        // Stays null when the id is not positive, no engine instance exists, or the vCard's byte
        // count reaches the size limit.
        Bitmap QRImg = null;
        if (id > 0)
        {
            String vcard = CardUtils.buildVCard(context, id, true);
            int length = vcard.getBytes().length;
            CardUtils.logInfo("QRCodeFactory", "create QRImage length=" + length);
            if (length < CardUtils.defaultMaxSize && QRCode_Engine.getInstance() != null)
                QRImg = QRCode_Engine.getInstance().createQRImageFromText(vcard);
        }
        return QRImg;
    }
}
