/*
 * Shows game notices as toasts, with NoticeAdmission deciding which ones get through; clear resets
 * that filter.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.notification.GameNotice;
import com.elneren.megacore.notification.NoticeAdmission;

import net.minecraft.client.Minecraft;

public final class ClientGameNotices
{
    private static final NoticeAdmission ADMISSION = new NoticeAdmission();
    private ClientGameNotices() {}

    public static void accept(GameNotice notice)
    {
        // Only notices that the admission accepts produce a toast.
        if (ADMISSION.accept(notice))
        {
            Minecraft.getInstance().getToasts().addToast(new GameNoticeToast(notice));
        }
    }

    public static void info(String text)
    {
    }

    public static void clear()
    {
        ADMISSION.clear();
    }
}
