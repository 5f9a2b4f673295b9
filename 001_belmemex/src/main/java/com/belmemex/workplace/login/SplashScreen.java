package com.belmemex.workplace.login;

import com.belmemex.workplace.ui.ImageFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The class SplashScreen.
 * 
 */
public class SplashScreen implements ISplashScreen {

  /** The Constant SPLASH_IMAGE_NAME. */
  private static String SPLASH_IMAGE_NAME = "splash.bmp"; //$NON-NLS-1$

  /** The shell. */
  private Shell shell;

  /** The display. */
  private Display display;

  /** The instance. */
  private static SplashScreen instance;

  /** The m_splash image resource. */
  private Image mSplashImage;

  /**
   * Instantiates a new simple splash screen.
   * 
   * @param display
   *          the display
   */
  private SplashScreen(Display display) {
    this.display = display;
  }

  /**
   * Gets the single instance of SplashScreen.
   * 
   * @return single instance of SplashScreen
   */
  public static SplashScreen getInstance() {
    // Returns null until getInstance(Display) has been called once.
    return instance;
  }

  /**
   * Gets the single instance of SplashScreen.
   * 
   * @param display
   *          the display
   * @return single instance of SplashScreen
   */
  public static SplashScreen getInstance(Display display) {
    // Only the display passed on the first call is kept; the argument of every later call is
    // ignored.
    if (instance == null) {
      instance = new SplashScreen(display);
    }
    return instance;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belmemex.workplace.login.ISplashScreen#endSplash()
   */
  @Override
  public void endSplash() {
    // The image is released before the shell. Both are created by showSplash, so this must only
    // follow it.
    if (mSplashImage != null) {
      mSplashImage.dispose();
    }
    shell.dispose();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.belmemex.workplace.login.ISplashScreen#showSplash()
   */
  @Override
  public void showSplash() {
    shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_BACKGROUND);

    // Loading splash image
    mSplashImage = ImageFactory.getImageDescriptor(SPLASH_IMAGE_NAME).createImage();

    // Paint listener draw an splash image
    shell.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(mSplashImage, 0, 0);
      }
    });

    // Set up the size of the shell from image size
    Rectangle bounds = display.getPrimaryMonitor().getBounds();
    // Centers the shell on the primary monitor. For example, a 1920x1080 monitor and a 400x300
    // image give x = 760 and y = 390.
    int x = (bounds.width - mSplashImage.getImageData().width) / 2;
    int y = (bounds.height - mSplashImage.getImageData().height) / 2;
    shell.setLocation(x, y);
    shell.setSize(mSplashImage.getImageData().width, mSplashImage.getImageData().height);
    shell.open();

    // Draws the image once straight away, so it shows without waiting for a paint event. The paint
    // listener redraws it on later exposes. The GC holds a native resource and must be disposed.
    GC gc = new GC(shell);
    // Painting an Splash Image with GC
    gc.drawImage(mSplashImage, 0, 0);
    gc.dispose();
    shell.open();
  }
}
