/**
 * Zapise podatke o tankanju na streznik
 */
class PostDataThread extends Thread {

    private final Poraba app;

    PostDataThread(Poraba poraba) {
        app = poraba;
    }

    public void run() {
        app.postData();
    }
}
