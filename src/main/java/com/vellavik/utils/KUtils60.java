/*
 * Shows a two-command form and turns the user's choice into ending the MIDlet. gotoURL stores the
 * MIDlet and commands in shared static fields, builds the form and registers a lazily created
 * listener; commandAction later reads those same statics, so gotoURL must run before any command
 * arrives. Either command ends the application, and OK first asks the platform to open URL.
 */
package com.vellavik.utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class KUtils60 implements CommandListener {

    static Form form;
    static MIDlet owner;
    static Display display;
    /**
     * These two are placeholders; gotoURL replaces both, and commandAction compares by reference,
     * so it only matches the replaced objects.
     */
    static Command cmdOK = new Command("", Command.OK, 0);
    static Command cmdBack = new Command("", Command.BACK, 1);
    private static KUtils60 instance = null;
    public static String URL = "http://203.0.113.1/freetry/java_sms/ztg.jsp";
    public static String FORMTITLE2 = "精品游戏推荐";
    public static String FORMTEXT2 = "点击“确定”下载更多免费火爆游戏，点击“退出”退出游戏";
    public static String BTNOK = "确定";
    public static String BTNEXIT = "退出";
    /**
     * Only the value 7 changes behaviour; any other value keeps the default command order.
     */
    public static byte TYPE = 4;//4、7
  public KUtils60() {
        super();
    }

    public void commandAction(Command c, Displayable s) {
        if (c == cmdOK) {
            try {
                owner.platformRequest(URL);
                owner.notifyDestroyed();
            } catch (Exception p) {
            }
            // Any failure from platformRequest is swallowed, so this second call still ends the
            // application on that path.
            owner.notifyDestroyed();
        } else if (c == cmdBack) {
            owner.notifyDestroyed();
        }

    }

    /**
     * Not synchronized; gotoURL is its only caller here.
     */
    private static KUtils60 getInstance() {
        if (null == instance) {
            instance = new KUtils60();
        }

        return instance;
    }

    public static void gotoURL(MIDlet o) {
        // Any exception during setup is swallowed, which leaves the current screen in place.
        try {
            owner = o;
            // The system property KUtils60.URL, where set, replaces the built-in address.
            String url = System.getProperty("KUtils60.URL");
            if (url != null) {
                URL = url;
            }
            display = Display.getDisplay(owner);
            form = new Form(FORMTITLE2);
            form.append(FORMTEXT2);
            // TYPE 7 adds the commands in reverse order
            if (TYPE == 7) {
                cmdOK = new Command(BTNOK, Command.OK, 0);
                cmdBack = new Command(BTNEXIT, Command.BACK, 1);
                form.addCommand(cmdBack);
                form.addCommand(cmdOK);
            } else {
                cmdOK = new Command(BTNOK, Command.OK, 0);
                cmdBack = new Command(BTNEXIT, Command.BACK, 1);

                form.addCommand(cmdOK);
                form.addCommand(cmdBack);
            }

            form.setCommandListener(KUtils60.getInstance());
            display.setCurrent(form);


        } catch (Exception ex) {
        }




    }
}
