/**
 * Avtomatska prijava v sistem
 */
class AutoLoginThread extends Thread {
    private final Poraba app;

    /**
     * Konstruktor razreda
     * @param poraba Kazalec na glavno aplikacijo
     */
    AutoLoginThread(Poraba poraba) {
        app = poraba;
    }

    public void run() {
        app.checkLogin();
    }    
}
