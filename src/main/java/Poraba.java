/*
 * Runs a phone app that logs a user in to a fuel-usage web service and then posts one refuelling
 * record per submission. startApp restores saved credentials from the record store and then either
 * shows the login form or starts a background login. commandAction reacts to each command label by
 * saving or deleting credentials and by starting LoginThread or PostDataThread. Both threads call
 * back into checkLogin or postData, which send url-encoded POSTs built from the shared form fields
 * and report the outcome through showMsg. A successful login fills the car list and shows the
 * usage form, which is built only once.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Aplikacija za spremljanje porabe goriva.
 */
public class Poraba extends MIDlet implements CommandListener  {

    /**
     * Set in startApp, and every screen change goes through it, so startApp must run before
     * commandAction or showMsg is used.
     */
    private Display display;
    /**
     * The login reply's second field must equal this string exactly, otherwise checkLogin shows
     * the upgrade message instead of the usage form.
     */
    private String version = "0.1";

    private Form loginForm;
    /**
     * Read by both checkLogin and postData, and filled by startApp from the record store.
     */
    TextField username = new TextField("Uporabnisko ime:","",30,TextField.ANY);
    TextField password = new TextField("Geslo:","",30,TextField.PASSWORD);
    /**
     * Holds a single option, index 0, which commandAction checks to decide whether to store the
     * credentials.
     */
    ChoiceGroup shraniPrijavo = new ChoiceGroup("",ChoiceGroup.MULTIPLE);

    private Form usageEnterForm;
    /**
     * Refilled from each login reply, and postData sends its selected index rather than the car
     * name.
     */
    ChoiceGroup avti = new ChoiceGroup("Avtomobil:",ChoiceGroup.POPUP);
    DateField datumTankanja = new DateField("Datum tankanja:",DateField.DATE);
    ChoiceGroup gorivo = new ChoiceGroup("Vrsta goriva",ChoiceGroup.POPUP);
    TextField litri = new TextField("Litri:","",10,TextField.DECIMAL);
    TextField cena = new TextField("Cena:","",10,TextField.DECIMAL);
    TextField kilometri = new TextField("Kilometri na stevcu:","",10,TextField.DECIMAL);
    TextField razlika = new TextField("Razlika:","",10,TextField.DECIMAL);
    /**
     * postData sends the selected index of gorivo and of stanje, so the order of their appended
     * options decides the numbers sent.
     */
    ChoiceGroup stanje = new ChoiceGroup("Stanje",ChoiceGroup.POPUP);
    TextField crpalka = new TextField("Crpalka:","",100,TextField.ANY);

    /** Zgradi zaslonsko masko za prijavo */
    public void loginForm() {
        loginForm = new Form("Prijava");

        try{
           // If the logo cannot be loaded, the message is printed and the form is built without
           // it.
           loginForm.append(Image.createImage("/images/logo.png"));
        }catch(Exception e){
            System.out.println(e.getMessage());
        }

        loginForm.append(username);
        loginForm.append(password);

        // This appends to a shared field, so a second call would add a duplicate option; startApp
        // avoids that by building the form once.
        shraniPrijavo.append("Shrani prijavo",null);
        loginForm.append(shraniPrijavo);

        loginForm.addCommand(new Command("Prijava", Command.OK, 1));
        loginForm.addCommand(new Command("Izhod", Command.EXIT, 2));
        loginForm.setCommandListener(this);
    }

    /** Zgradi zaslonsko masko za vnos ene srije porabe */
    public void usageEnterForm() {
        usageEnterForm = new Form("Zapis porabe");

        usageEnterForm.append(avti);
        // The date defaults to when the form is first built, not to each later submission.
        datumTankanja.setDate(new Date());
        usageEnterForm.append(datumTankanja);

        gorivo.append("EuroSuper 95",null);
        gorivo.append("Super Plus 98",null);
        gorivo.append("Super 100",null);
        gorivo.append("Diesel",null);
        gorivo.append("Avtoplin",null);
        usageEnterForm.append(gorivo);

        usageEnterForm.append(litri);
        usageEnterForm.append(cena);
        usageEnterForm.append(kilometri);
        usageEnterForm.append(razlika);

        stanje.append("Polno",null);
        stanje.append("Ne polno",null);
        stanje.append("Na novo",null);
        usageEnterForm.append(stanje);

        usageEnterForm.append(crpalka);

        usageEnterForm.addCommand(new Command("Vpis", Command.SCREEN, 1));
        usageEnterForm.addCommand(new Command("Odjava", Command.SCREEN, 2));
        usageEnterForm.addCommand(new Command("Izhod", Command.EXIT, 3));
        usageEnterForm.setCommandListener(this);
    }

    /** Odziv na ukaze uporabniku */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (label.equals("Prijava")) {

            // If the option is not ticked, nothing is stored, and an earlier saved login stays in
            // place.
            if(shraniPrijavo.isSelected(0) == true) {
                try {
                    // Deleting first leaves the store with only the two new records; when no store
                    // exists the exception is ignored.
                    RecordStore.deleteRecordStore("poraba");
                }
                catch(Exception e) {
                }
                try {
                    // Stores prefixed lines such as "username|ana", which startApp matches by
                    // prefix; any failure silently skips saving and the login still goes ahead.
                    RecordStore rs = RecordStore.openRecordStore("poraba",true);

                    String um = "username|"+username.getString();
                    rs.addRecord(um.getBytes(),0,um.getBytes().length);

                    String pw = "password|"+password.getString();
                    rs.addRecord(pw.getBytes(),0,pw.getBytes().length);
                    rs.closeRecordStore();
                }
                catch(Exception e){                    
                }
            }

            // This waiting screen stays up until checkLogin replaces it, and its Izhod command
            // reaches the exit branch below.
            TextBox tbox = new TextBox("Prijava","Poteka prijava v sistem...",50,TextField.ANY);
            tbox.addCommand(new Command("Izhod",Command.EXIT,3));
            tbox.setCommandListener(this);
            display.setCurrent(tbox);

            // Network I/O runs in its own thread so the event thread that called commandAction is
            // not blocked.
            LoginThread logt = new LoginThread(this);
            logt.start();            
        }
        else if (label.equals("Vpis")) {

            TextBox tbox = new TextBox("Vpis porabe", "Poteka vpis porabe...", 50, TextField.ANY);
            tbox.addCommand(new Command("Izhod", Command.EXIT, 3));
            tbox.setCommandListener(this);
            
            display.setCurrent(tbox);

            // postData takes the values from the form fields at the moment it runs, not at the
            // moment of the command.
            PostDataThread pt = new PostDataThread(this);
            pt.start();
        }
        else if (label.equals("Izhod")) {
            destroyApp(true);
        }
        else if (label.equals("Odjava")) {
            try {
                // Removing the stored credentials stops startApp from logging in automatically
                // next time.
                RecordStore.deleteRecordStore("poraba");
            }
            catch(Exception e) {                
            }
            username.setString("");
            password.setString("");
            // The car list is emptied here and filled again by the next successful login.
            avti.deleteAll();
            litri.setString("");
            cena.setString("");
            kilometri.setString("");
            razlika.setString("");
            crpalka.setString("");
            
            display.setCurrent(loginForm);
        }
    }

    /** Zakodira vrednost za urlencoded telo zahteve */
    private static String encode(String s) {
        // Bytes come from the default platform encoding, and each byte is handled on its own, so a
        // multi-byte character becomes several %XX groups.
        byte[] b = s.getBytes();
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<b.length;i++) {
            // The mask turns a negative signed byte into 0 to 255 so that the shifts below give
            // two valid hex digits.
            int c = b[i] & 0xff;
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            }
            else {
                sb.append('%');
                // For a space, c is 32, so c>>4 is 2 and c&15 is 0, which gives "%20"; "a b"
                // becomes "a%20b".
                sb.append("0123456789ABCDEF".charAt(c >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Na koncu zapre tokove in povezavo */
    private static void close(InputStream istrm, OutputStream out, HttpConnection http) {
        // Each resource is closed only when it was opened, and any IOException is ignored.
        try {
            if(istrm != null) {
                istrm.close();
            }
            if(out != null) {
                out.close();
            }
            if(http != null) {
                http.close();
            }
        }
        catch(IOException e) {
        }
    }

    /** Poslje podatke na streznik */
    final void postData() {
        byte[] data = null;
        InputStream istrm = null;
        OutputStream out = null;
        HttpConnection http = null;
        String response = "";
        try {
            http = (HttpConnection) Connector.open("http://www.tanklog.example/j2me/dataEnter.php");
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            String msg = "username="+encode(username.getString());
            msg += "&password="+encode(password.getString());
            // Sends the selected car, fuel type and state as indices, while the text fields go
            // through encode.
            msg += "&car="+avti.getSelectedIndex();
            // The date is sent as Date.toString() text, encoded.
            msg += "&usage_date="+encode(datumTankanja.getDate().toString());
            msg += "&fuelType="+gorivo.getSelectedIndex();
            msg += "&usage_liters="+encode(litri.getString());
            msg += "&usage_price="+encode(cena.getString());
            msg += "&usage_km1="+encode(kilometri.getString());
            msg += "&usage_km2="+encode(razlika.getString());
            msg += "&usage_type="+stanje.getSelectedIndex();
            msg += "&fuel_company="+encode(crpalka.getString());            
            // encode and the numeric indices produce only ASCII, so the byte count here matches
            // the bytes written below.
            http.setRequestProperty("Content-length", ""+msg.getBytes().length);
            out = http.openOutputStream();
            out.write(msg.getBytes());
            out.flush();

            // Every branch, including the catch, ends with an alert that returns the user to the
            // usage form, so the form keeps its values for another try.
            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                // Get the length and process the data
                int len = (int) http.getLength();
                istrm = http.openInputStream();

                if (istrm == null) {
                    throw new IOException("Cannot open HTTP InputStream, aborting");
                }

                int ch;
                // A known length is read exactly with readFully; getLength returns -1 when the
                // length is unknown, and then bytes are read until end of stream.
                if (len != -1) {

                    data = new byte[len];
                    new DataInputStream(istrm).readFully(data);

                } else {

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    while ((ch = istrm.read()) != -1) {
                        bo.write(ch);
                    }
                    data = bo.toByteArray();
                    bo.close();

                }
                response = new String(data);

                // Only a reply that is "true" after trimming counts as success; any other body is
                // shown to the user as it is.
                if(response.trim().equals("true")) {
                    showMsg("Zapis uspesno dodan!",usageEnterForm);
                }
                else {
                    showMsg(response,usageEnterForm);
                }

            }
            else {
                showMsg("Napaka: "+http.getResponseMessage(),usageEnterForm);
            }

        }
        catch (Exception e) {
            showMsg(e.getMessage(),usageEnterForm);
        }
        finally {
            // Runs on success and on failure, so the stream and the connection are released either
            // way.
            close(istrm,out,http);
        }
    }

    /** Preveri prijavne podatke na streznik */
    final void checkLogin() {
        byte[] data = null;
        InputStream istrm = null;
        OutputStream out = null;
        HttpConnection http = null;
        String response = "";
        try {
            http = (HttpConnection) Connector.open("http://www.tanklog.example/j2me/login.php");
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            String msg = "username="+encode(username.getString());
            msg += "&password="+encode(password.getString());
            http.setRequestProperty("Content-length", ""+msg.getBytes().length);
            out = http.openOutputStream();
            out.write(msg.getBytes());
            out.flush();

            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                // Get the length and process the data
                int len = (int) http.getLength();
                istrm = http.openInputStream();

                if (istrm == null) {
                    throw new IOException("Cannot open HTTP InputStream, aborting");
                }

                int ch;
                if (len != -1) {

                    data = new byte[len];
                    new DataInputStream(istrm).readFully(data);

                } else {

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    while ((ch = istrm.read()) != -1) {
                        bo.write(ch);
                    }
                    data = bo.toByteArray();
                    bo.close();

                }

                response = new String(data);
                // Any reply starting with "false" is a rejected login, whatever follows it.
                if (response.trim().startsWith("false")) {
                    showMsg("Prijava neuspesna!",loginForm);                    
                }
                else {
                    // Example: "true#|#0.1#|#Golf#|#Clio#|#1" gives dat[0] "true", dat[1] "0.1",
                    // the cars Golf and Clio, and a last field of 1.
                    String[] dat = Func.split(response,"#|#");
                    if(dat[0].equals("true") == true) {

                        if(dat[1].equals(version) == true) {
                            avti.deleteAll();

                            // Indices from 2 to length-2 are car names; the last element is the
                            // one to preselect, so in the example Clio is selected.
                            for(int i=2;i<dat.length-1;i++) {
                                avti.append(dat[i],null);
                            }

                            try{
                            // A non-numeric or out-of-range index is ignored, which leaves the
                            // default selection.
                            avti.setSelectedIndex(Integer.parseInt(dat[dat.length-1]),true);
                            }catch(Exception e){}

                            // Built lazily and only once, because building again would append the
                            // fuel and state options to the shared groups a second time.
                            if(usageEnterForm == null) {
                                usageEnterForm();
                            }

                            display.setCurrent(usageEnterForm);
                        }
                        else {
                            showMsg("Imate starejso verzijo programa. Prosimo namestite novejso verzijo!",loginForm);
                        }

                    }
                    else {
                        // A reply that neither starts with "false" nor has "true" as its first
                        // field is shown as raw text.
                        showMsg(response,loginForm);
                    }
                }
            }
            else {
                showMsg("Napaka: "+http.getResponseMessage(),loginForm);
            }

        }
        catch (Exception e) {
            // Network and parse errors return the user to the login form, even when an automatic
            // login started it.
            showMsg(e.getMessage(),loginForm);
        }
        finally {
            close(istrm,out,http);
        }
    }

    /**
     * Prikaza obvestilo na zaslonu
     * @param txt Besedilo obvestila
     */
    public void showMsg(String txt) {
        // The alert has no next screen, so the display returns to the screen that was current
        // before it.
        Alert alert = new Alert( "Sporocilo", txt, null, AlertType.INFO );
        display.setCurrent(alert);
    }

    /**
     * Prikaze obvestilo ter po zapiranju obvestila prikaze zaslonsko masko.
     * @param txt Besedilo sporocila
     * @param next Naslednja zaslonska masa
     */
    public void showMsg(String txt,Displayable next) {
        Alert alert = new Alert( "Sporocilo", txt, null, AlertType.INFO );
        // After the alert is dismissed, the display switches to next.
        display.setCurrent(alert,next);
    }


    public void startApp() {
        display = Display.getDisplay(this);        
        // ob nadaljevanju po pauseApp ostane trenutni zaslon
        if(loginForm != null) {
            return;
        }

        try {
            // With false, the call throws when nothing has been saved, and the catch below then
            // leaves both fields empty.
            RecordStore rs = RecordStore.openRecordStore("poraba",false);
            // The buffer starts small and grows to the largest record seen; for example,
            // "username|ana" needs 12 bytes.
            byte[] recData = new byte[5];
            int len;

            String dat;

            // Reads record IDs 1 through getNumRecords, which matches the order in which
            // commandAction adds the two records.
            for(int i=1;i<=rs.getNumRecords();i++) {

                if(rs.getRecordSize(i) > recData.length) {
                    recData = new byte[rs.getRecordSize(i)];
                }

                len = rs.getRecord(i,recData,0);
                dat = new String(recData, 0, len);

                if(dat.startsWith("username|") == true) {
                    // Both prefixes, "username|" and "password|", are 9 characters long, so
                    // substring(9) keeps just the value.
                    username.setString(dat.substring(9));
                }
                else if(dat.startsWith("password|") == true) {
                    password.setString(dat.substring(9));
                }

                // The loop stops as soon as both values are filled.
                if(username.getString().length() != 0 && password.getString().length() != 0) {
                    break;
                }               
            }

            rs.closeRecordStore();

        }
        catch(Exception e) {}

        loginForm();
        // Only when both saved values are present does the app skip the form and log in
        // automatically.
        if(username.getString().length() != 0 && password.getString().length() != 0) {
            TextBox tbox = new TextBox("Prijava","Poteka prijava v sistem...",50,TextField.ANY);
            tbox.addCommand(new Command("Izhod",Command.EXIT,3));
            tbox.setCommandListener(this);

            display.setCurrent(tbox);
            AutoLoginThread alogt = new AutoLoginThread(this);
            alogt.start();            
        }
        else {
            display.setCurrent(loginForm);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // Ends the app whatever the value of unconditional.
        notifyDestroyed();
    }
}
