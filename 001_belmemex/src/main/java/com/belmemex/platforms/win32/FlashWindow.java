package com.belmemex.platforms.win32;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/**
 * Unfortunately, swt has no support of not focused window icon flashing. This class uses JNI to access to WinApi.
 *
 */
public class FlashWindow {
    /**
     * Loaded from the workplace bundle's lib folder.
     */
    private static final String WIN_FLASH_WINDOW_DLL = "flashwindow.dll";

    /**
     * Values for dwFlags of flashWindowEx; CAPTION and TRAY combine to ALL (1 | 2 = 3), and
     * TIMERNOFG (12) includes the TIMER bit (4).
     */
    public static final int FLASHW_STOP         = 0; // Stop flashing. The system restores the window to its original state.
    public static final int FLASHW_CAPTION      = 1; // Flash the window caption.
    public static final int FLASHW_TRAY         = 2; // Flash the taskbar button.
    public static final int FLASHW_ALL          = 3; // Flash both the window caption and taskbar button.
    public static final int FLASHW_TIMER        = 4; // Flash continuously, until the FLASHW_STOP flag is set.
    public static final int FLASHW_TIMERNOFG    = 12; // Flash continuously until the window comes to the foreground.

    /**
     * Must be called in UI thread.
     *
     * @return false on non-Windows systems or if the native call failed, true otherwise.
     */
    public boolean wrapperOfFlashWindow( int hwnd, boolean flashImmediatelyRepeatedly ) {

        // Only Windows system supported at this time.
        if ( !SystemHelper.isWin() )
            return false;

        // Throwable is caught because a library that was never loaded shows up as an Error such as
        // UnsatisfiedLinkError, not an Exception.
        try {
            // The native result tells whether the window was active before, so true here only
            // means the call did not throw.
            flashWindow(hwnd, flashImmediatelyRepeatedly);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Must be called in UI thread.
     *
     * @return false on non-Windows systems or if the native call failed, true otherwise.
     */
    public boolean wrapperOfFlashWindowEx( int hwnd, int dwFlags, int uCount, int dwTimeout ) {

        // Only Windows system supported at this time.
        if ( !SystemHelper.isWin() )
            return false;

        // Same handling as wrapperOfFlashWindow: any Throwable, including a missing library,
        // yields false.
        try {
            flashWindowEx(hwnd, dwFlags, uCount, dwTimeout);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Flashes the specified window one time. It does not change the active state of the window.
     *
     * FlashWindow flashes the window by calling SendMessage to send a WM_NCACTIVATE message to the specified window
     * (even if the window is a minimized window). It does not change the active state of the window.
     * To flash the window, the window's icon is inverted in the taskbar.
     * A window caption is not changed to an active color scheme.
     * To flash an inactive window, call FlashWindow specifying TRUE for the bInvert parameter.
     * The window flashes until FlashWindow is called again specifying FALSE for bInvert or the window is brought to the foreground.
     *
     * If a window has the CS_NOCLOSE class style, the close button is disabled.
     * If a window is in the foreground, FlashWindow will flash the taskbar entry but the caption on the window will
     * not change color.
     *
     * @param hwnd The handle to the window to be flashed. The window can be either opened or minimized.
     * @param bInvert A value of TRUE indicates that the window is invert one time; FALSE indicate that the window should be reset to its original state.
     * @return If the window was active before the call, the return value is nonzero.
     * If the window was inactive before the call, the return value is zero.
     */
    private native boolean flashWindow(int hwnd, boolean bInvert);

    /**
     * Flashes the specified window. It does not change the active state of the window.
     *
     * To flash the window, the window's icon is inverted in the taskbar and the window caption bar is alternately
     * drawn in the active and inactive states. The window is flashed until the system has done the number of flashes
     * specified by uCount or until the window is brought to the foreground.
     *
     * @param hwnd The handle to the window to be flashed.
     * @param dwFlags The flash status.
     * @param uCount The number of times to flash the window.
     * @param dwTimeout The rate at which the window is to be flashed, in milliseconds.
     * If dwTimeout is zero, the function uses the default cursor blink rate.
     * @return If the window was active before the call, the return value is nonzero.
     * If the window was inactive before the call, the return value is zero.
     */
    private native boolean flashWindowEx(int hwnd, int dwFlags, int uCount, int dwTimeout);

    static {
        // Runs once when the class is first initialised, so the library is bound before any native
        // method can be called.
        loadModule();
    }

    private static void loadModule() {

        // Only Windows system supported at this time.
        if ( !SystemHelper.isWin() )
            return;

        // FileLocator.toFileURL gives a file system location even for a packed bundle, which
        // System.load needs.
        URL dllMainUrl = WorkplacePlugin.getDefault().getBundle().getEntry("lib");
        String filename;
        try {
            // The DLL name is appended directly to the resolved folder path.
            filename = new Path(FileLocator.toFileURL(dllMainUrl).getPath()).toString() + WIN_FLASH_WINDOW_DLL;
        } catch (IOException e) {
            // If the folder cannot be resolved nothing is loaded, and later native calls make the
            // wrappers return false.
            return;
        }
        // System.load takes an absolute file path; an Error thrown here fails initialisation of
        // this class.
        System.load(filename);
    }
}
