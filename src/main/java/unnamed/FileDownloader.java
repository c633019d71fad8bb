/*
 * Downloads a file over HTTP into device storage on a worker thread, draws a progress screen, and
 * keeps a history of address and file-name pairs. startDownload stores the target name and starts
 * a thread whose run() either downloads (when starting is true) or probes the address and shows
 * its headers. openConnection and showFileInfo follow redirects with resolveUrl, setHeaders and
 * readCookie. download() then opens storage, may ask about overwriting or resuming, and copies the
 * body while updateProgress fills the text fields that paintProgress draws. The worker and the UI
 * thread share the static prompting flag: the worker sets it, shows an alert and spins until
 * commandAction (or askResume itself) clears it, then reads confirmed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Runnable so the thread made in startDownload runs run(); CommandListener so the prompts and the
 * history list report back to commandAction.
 */
public final class FileDownloader implements CommandListener, Runnable
{
    /**
     * Handled together with backCommand in commandAction, where it returns to the main display.
     */
    private Command closeCommand;
    /**
     * Requested address; the redirect loops overwrite it with each Location header, so it can
     * become relative or null before resolveUrl makes it absolute.
     */
    public String url;
    /**
     * Absolute address opened on the current hop; at the end of a probe it is the final address.
     */
    public String currentUrl;
    /**
     * Initial Referer header value; getCurrentName also falls back to it.
     */
    public String referer;
    /**
     * False when Accept-Ranges is missing or NONE; decides whether askResume offers to resume and
     * what the status line reads.
     */
    public boolean rangeSupported;
    /**
     * Last HTTP status, written by readCookie and download(); the redirect tests read it after
     * readCookie returns.
     */
    public int responseCode;
    public String acceptRanges;
    /**
     * Recreated by askResume on each prompt, so commandAction only matches the command of the
     * alert now shown.
     */
    private Command confirmCommand;
    private Command declineCommand;
    private Command selectCommand;
    private Command backCommand;
    private Command deleteCommand;
    private Command infoCommand;
    /**
     * Supplies storage (the target file) and openUrl.
     */
    private AppController owner;
    /**
     * Chooses run()'s branch: true downloads, false shows file information.
     */
    public boolean starting;
    private Thread worker;
    /**
     * The user's answer, read by the worker only after prompting has been cleared.
     */
    private boolean confirmed;
    public String fileName;
    /**
     * Set by stopWorker and at the end of download(); the copy loop and openConnection stop when
     * they see it.
     */
    private boolean aborted;
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;
    /**
     * Together with aborted, decides in finishIfAborted whether the screen switches to mode 1.
     */
    private boolean finished;
    private String storagePrefix;
    /**
     * Bar scale in kilobytes; showProgress keeps it at least 1.
     */
    private long totalBytes;
    private int barHeight;
    private int lineHeight;
    private int barWidth;
    private int barMargin;
    private boolean unknownSize;
    private String titleText;
    private String sizeText;
    private String timeText;
    private String speedText;
    private String nameText;
    private String statusText;
    /**
     * Kilobytes received, drawn as the filled part of the bar.
     */
    private long bytesDone;
    public static boolean resetRequested;
    /**
     * Hand-off flag between worker and UI thread: set before a prompt, cleared by commandAction or
     * by askResume when no prompt is needed.
     */
    public static boolean prompting;
    /**
     * When true, the target file name comes from Content-Disposition or the last path part of the
     * address.
     */
    public static boolean autoName;
    /**
     * Keeps progress updates going while AppController.paused is set; resetState clears it.
     */
    public static boolean showProgress;
    /**
     * Flat list of pairs: each even index holds an address, the next index its file name. Stays
     * null on platform 4.
     */
    public static Vector history;

    /**
     * Builds the commands, sets starting so the first run downloads, and sets storage defaults.
     * The shared history is created, with Texts.init, only once and never on platform 4.
     */
    public FileDownloader(AppController controller)
    {
        closeCommand = new Command(Texts.get(149), Command.OK, 1);
        url = "";
        currentUrl = "";
        acceptRanges = null;
        selectCommand = new Command(Texts.get(149), Command.SCREEN, 1);
        backCommand = new Command(Texts.get(155), Command.BACK, 1);
        deleteCommand = new Command(Texts.get(182), Command.SCREEN, 2);
        infoCommand = new Command(Texts.get(183), Command.SCREEN, 3);
        worker = null;
        confirmed = false;
        fileName = "";
        finished = false;
        storagePrefix = "";
        
        owner = controller;
        starting = true;
        AppController.busy = false;
        currentUrl = "";

        // Runs before any use of rootPath so an empty rootPath gets its platform default.
        initStorage();

        if (AppController.platform != 4)
        {
            if (history == null)
            {
                history = new Vector();
                Texts.init();
            }
        }
    }

    /**
     * Picks the storage prefix and a default rootPath for platforms 1 to 3; a rootPath already set
     * is kept. Platform 4 gets only the prefix, and any other platform value changes neither.
     */
    private void initStorage()
    {
        if (AppController.platform == 1)
        {
            storagePrefix = "Mot"; //NOI18N
            AppController.rootPath = AppController.rootPath.equals("") ? "a/" : AppController.rootPath;
        }
        else if (AppController.platform == 2)
        {
            storagePrefix = "Sie"; //NOI18N
            AppController.rootPath = AppController.rootPath.equals("") ? "0:/" : AppController.rootPath;
        }
        else if (AppController.platform == 3)
        {
            storagePrefix = "SUN"; //NOI18N
            if (AppController.variant == 1)
            {
                AppController.rootPath = AppController.rootPath.equals("") ? "c/" : AppController.rootPath;
            }
            else if (AppController.variant == 2)
            {
                AppController.rootPath = AppController.rootPath.equals("") ? "0:/" : AppController.rootPath;
            }
            else
            {
                AppController.rootPath = AppController.rootPath.equals("") ? "c:/" : AppController.rootPath;
            }
        }
        else if (AppController.platform == 4)
        {
            storagePrefix = "rms";
        }

    }

    /**
     * With autoName the base name comes from url; otherwise it is the last path part of the
     * current fileName, appended to the given prefix. A null argument leaves fileName unchanged
     * but still posts the event.
     */
    public final void setFileName(String file)
    {
        if (file != null)
        {
            fileName = file + (autoName ? baseName(PathUtil.decodeName(PathUtil.fileNameOf(url))) : PathUtil.fileNameOf(fileName));
        }

        AppController.display.post(StringTable.getString(60) + "2");
    }

    /**
     * Builds one alert for four cases. Both lengths -1 ask about an existing file with confirm and
     * decline. Held bytes at least the reported length show nothing. Without resume support only a
     * decline command is offered, so any answer sets confirmed false. Otherwise confirm and
     * decline offer to resume.
     */
    private void askResume(int fileLength, long responseLength, boolean resumeOK)
    {
        String message;
        Alert alert = new Alert(Texts.get(215), "", null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        confirmCommand = new Command(Texts.get(152), Command.OK, 0);
        alert.setCommandListener(this);

        // The confirm command is created anew on every call, so commandAction can only match the
        // command shown in the current alert.
        if (fileLength == -1 && responseLength == -1l)
        {
            alert.setTitle(Texts.get(273));
            message = Texts.get(272);
            alert.addCommand(confirmCommand);
            declineCommand = new Command(Texts.get(153), Command.CANCEL, 1);
        }
        else if (fileLength >= responseLength)
        {
            // For example 5000 bytes held against 4000 reported: no alert, and clearing prompting
            // here releases the waiting worker.
            prompting = false;

            return;
        }
        else if (!resumeOK)
        {
            message = Texts.get(210) + "\n" + Texts.get(211) + fileLength + "\n" + Texts.get(212) + responseLength;
            // Labelled like the close command but handled as a decline, so answering this alert
            // stops the download.
            declineCommand = new Command(Texts.get(149), Command.OK, 0);
        }
        else
        {
            message = Texts.get(213) + "\n" + Texts.get(211) + fileLength + "\n" + Texts.get(212) + responseLength + "\n" + Texts.get(214);
            alert.addCommand(confirmCommand);
            declineCommand = new Command(Texts.get(153), Command.CANCEL, 1);
        }

        alert.addCommand(declineCommand);
        alert.setString(message);
        AppController.show(alert);
        Indicator.show();
    }

    /**
     * fileName must be set before the thread starts, because download() reads it for storage and
     * progress.
     */
    private void startDownload(String dest)
    {
        fileName = dest;
        worker = new Thread(this); 
        worker.start();
    }

    /**
     * Exceptions from either branch end up as an alert: a SecurityException gets its own text, any
     * other shows its message.
     */
    public final void run()
    {
        try
        {
            if (starting)
            {
                // A paused earlier session leaves the current item in its old state, so it is
                // reset first.
                if (AppController.paused)
                {
                    AppController.display.currentItem.reset();
                }

                AppController.busy = true;
                FormCommands.state = 2;
                // Without this, an aborted flag left from an earlier session would end the new
                // copy loop at once and confirmed could still be false.
                resetFlags();
                download();
                return;
            }

            // The information path switches back so the next run downloads.
            starting = true;
            showFileInfo();
        }
        catch (SecurityException se)
        {
            AppController.show(Texts.get(187), Texts.get(226), AppController.display);
        }
        catch (Exception e)
        {
            AppController.show(Texts.get(187), Texts.get(227) + e.getMessage(), AppController.display);
        }
    }

    /**
     * Connects, prepares the target file, asks the user where needed, then copies the body.
     * errCode records the last phase reached and is appended to any error message, e.g. a failing
     * storage open reports errcode=2.
     */
    private void download()
        throws Exception
    {
        // Progress is drawn unless the app is paused without showProgress; the same test guards
        // each later update.
        if (!AppController.paused || showProgress)
        {
            updateProgress(true, false, 0L, 0L, 0L, 0L);
        }
        
        int errCode = 1;
        try
        {
            // A null connection is an error unless the user aborted while probing.
            if ((connection = openConnection()) == null)
            {
                if (!aborted)
                {
                    throw new IOException(Texts.get(219));
                }
                return;
            }

            errCode = 2;

            if (!owner.storage.open("file:///" + fileName))
            {
                throw new Exception(Texts.get(220));
            }

            errCode = 3;

            boolean fileExists = owner.storage.exists();

            errCode = 4;
            
            // Without range use an existing file can only be overwritten, so the user is asked
            // first.
            if (!AppController.useRanges && fileExists)
            {
                // wait for the user's answer here
                prompting = true;
                askResume(-1, -1, false);

                // Same hand-off as the second prompt: the worker spins until a command clears
                // prompting. Only a true confirmed leads on to truncating the existing file.
                do
                {
                    Thread.yield();
                }
                while (prompting);

                if (!confirmed)
                {
                    finish();
                    return;
                }

                try
                {
                    owner.storage.truncate();
                    // Marking the file as absent makes the create step below run on the emptied
                    // file.
                    fileExists = false;
                }
                catch (Exception e)
                {
                    throw new Exception(Texts.get(221) + e.toString());
                }
            }

            errCode = 5;

            if (!fileExists)
            {
                try
                {
                    owner.storage.create();
                }
                catch (Exception e)
                {
                    throw new Exception(Texts.get(222) + e.toString());
                }
            }

            errCode = 6;

            // Bytes held minus 1024 are compared with the reported length in askResume. A new
            // empty file gives -1024, which is below any reported length of zero or more.
            int bytesOwned = (int) (owner.storage.size() - 1024L);
            long startPosition = 0;

            errCode = 7;
 
            // Only platforms 2 and 3 send a Range header; elsewhere the copy starts at 0 and
            // rangeSupported keeps the value openConnection gave it.
            if (AppController.platform == 2 || AppController.platform == 3)
            {
                if (AppController.useRanges)
                {
                    startPosition = owner.storage.position();
                }
                
                errCode = 8;

                // Reading a header sends the HTTP request, so the Range header must be set before
                // getHeaderField.
                connection.setRequestProperty("Range", "bytes=" + startPosition + "-");
                
                acceptRanges = connection.getHeaderField("Accept-Ranges");
                
                // When resuming is required but the server offers no ranges, the download fails
                // with the no-ranges text.
                if (acceptRanges == null || acceptRanges.toUpperCase().equals("NONE"))
                {
                    rangeSupported = false;
                    
                    if (AppController.useRanges && !rangeSupported)
                    {
                        throw new IOException(Texts.get(186));
                    }
                }
                else
                {
                    rangeSupported = true;
                }
            }
 
            errCode = 9;

            // Writing starts at the resume offset, or at 0 for a new download.
            output = owner.storage.openOutput(startPosition);

            errCode = 10;

            // The HTTP length is -1 when the server does not report it.
            long bytesLeft = connection.getLength();

            errCode = 11;
            
            prompting = true;
            // If the bytes held are at least the reported length, askResume shows nothing and
            // clears prompting at once. The wait loop below then ends immediately and the download
            // goes on with confirmed unchanged.
            askResume(bytesOwned, bytesLeft, rangeSupported);

            do
            {
                Thread.yield();
            }
            while (prompting);

            // The transfer goes on only while confirmed is true. resetFlags sets it true and the
            // confirm command keeps it true. The decline command sets it false, which leads to
            // finish().
            if (!confirmed)
            {
                finish();
                return;
            }
            
            if (AppController.useRanges)
            {
                // A ranged response reports only the remainder, so the offset is added back:
                // resuming at 3000 with 7000 reported gives 10000.
                bytesLeft += startPosition;
            }

            // Copies only for a new download or when the offset lies inside a known total; an
            // offset of 10000 with a total of 10000 skips the copy.
            if (startPosition == 0 || (bytesLeft >= 0 && startPosition < bytesLeft))
            {
                long startTime = System.currentTimeMillis();
                // Starts at the resume offset and grows with every read.
                long bytesReceived = startPosition;

                if (!AppController.paused || showProgress)
                {
                    updateProgress(false, true, 0L, bytesLeft, bytesReceived, 0L);
                }

                input = connection.openInputStream();

                errCode = 12;             
                
                responseCode = connection.getResponseCode();
               
                // Both 200 and 206 are accepted, since a Range request may be answered with
                // either.
                if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL)
                {
                    throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage()); //NOI18N
                }
           
                errCode = 13;
                byte buffer[];
                try
                {
                    // Tries a 10 KB buffer and falls back to 1 KB after a collection if memory
                    // runs out.
                    buffer = new byte[10240];
                }
                catch (OutOfMemoryError oome)
                {
                    System.gc();
                    buffer = new byte[1024];
                }

                errCode = 14;               
  
                int bytesRead;           
   
                while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1)
                {
                    bytesReceived += bytesRead;
                   
                    // Counts each read's payload plus a fixed 40 bytes.
                    AppController.netIn += bytesRead + 40;                    
                   
                    output.write(buffer, 0, bytesRead);
                   
                    if (!AppController.paused || showProgress)
                    {
                        updateProgress(false, false, startTime, bytesLeft, bytesReceived, startPosition);
                    }

                    // The abort is checked after the chunk is written, so the chunk already read
                    // still reaches the file.
                    if (aborted)
                    {
                        break;
                    }
                }
                
                output.flush();

                errCode = 15;

                AppController.netOut += 160;
                AppController.netIn += 400;
            }

            // Without keepAlive a completion alert appears and the session is marked aborted;
            // finished is true only when paused without showProgress, so otherwise finishIfAborted
            // switches to mode 1.
            if (!aborted && !AppController.keepAlive)
            {
                AppController.show(Texts.get(207), Texts.get(224), AppController.display);
               
                aborted = true;
                finished = AppController.paused && !showProgress;
            }
            else if (!aborted && !AppController.paused && AppController.keepAlive)
            {
                finished = true;
                resetState();
                AppController.display.repaint();
            }
        }
        catch (Exception e)
        {
            // Errors after an abort are dropped; others reset the screen and go to run() with
            // errCode attached.
            if (!aborted)
            {
                resetState();
                throw new Exception(e.toString() + " errcode=" + errCode); //NOI18N
            }
        }
        finally
        {
            // Always runs, on success, decline or error: fileName is cleared and aborted set, so
            // finishIfAborted decides by finished alone, and the streams close last.
            Indicator.hide();
            fileName = null;
            aborted = true;
            finishIfAborted();
            closeStreams();
        }
    }

    /**
     * Closes output, storage, input and connection in that order, each in its own try so one
     * failure still lets the rest close; each failure shows its own alert.
     */
    private void closeStreams()
    {
        try
        {
            if (output != null)
            {
                output.close();
                output = null;
            }
        }
        catch (Exception e)
        {
            AppController.show(Texts.get(187), Texts.get(225) + e.toString(), AppController.display);
        }

        try
        {
            owner.storage.close();
        }
        catch (Exception e)
        {
            AppController.show(Texts.get(187), Texts.get(228) + e.toString() + Texts.get(229), AppController.display);
        }

        try
        {
            if (input != null)
            {
                input.close();
                input = null;
            }
        }
        catch (Exception e)
        {
            AppController.show(Texts.get(187), Texts.get(230) + e.toString(), AppController.display);
        }

        try
        {
            if (connection != null)
            {
                connection.close();
                connection = null;
            }
        }
        catch (Exception e)
        {
            AppController.show(Texts.get(187), Texts.get(231) + e.toString(), AppController.display);
        }

        AppController.busy = false;
        System.gc();
    }

    /**
     * Probes the address, following 301, 302 and 307 redirects for at most five passes, sending
     * the cookie and a Referer of the previous hop. On any other status it reads
     * Content-Disposition, closes the probe and returns a fresh unsent connection to the same
     * address carrying only User-Agent, for download() to set up and send.
     */
    private HttpConnection openConnection()
    {
        HttpConnection localConnection = null;
        rangeSupported = true;
        acceptRanges = null;
        String cookie = null;
        String ref = referer;
        String contentDisposition = null;
       
        int iterations = 0;
       
        currentUrl = url;

        try
        {
            do
            {
                // On later passes this makes a relative Location absolute and makes the previous
                // address the Referer.
                ref = resolveUrl(ref, iterations);

                if ((localConnection = (HttpConnection)FakeConnector.open(currentUrl, Connector.READ_WRITE, true)) == null)
                {
                    break;
                }
               
                // The -1 request type keeps the probe free of a Range header.
                setHeaders(localConnection, cookie, ref, -1);
               
                iterations++;
               
                // Checked before the request is sent, so an abort here costs no network traffic.
                if (aborted)
                {
                    localConnection.close();
                    localConnection = null;
                    break;
                }

                // Also stores the status in responseCode, which the redirect test reads next.
                cookie = readCookie(localConnection);

                if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM)
                {
                    url = localConnection.getHeaderField("Location"); // NOI18N 
                    if (url != null)
                    {
                        AppController.netIn += url.length();
                    }

                    // A redirect that ends the loop (no Location, or one hop too many) leaves no
                    // connection, which download() reports as a failure.
                    localConnection.close();
                    localConnection = null;
                    continue;
                }
               
                contentDisposition = localConnection.getHeaderField("Content-Disposition");
               
                localConnection.close();
                localConnection = (HttpConnection)FakeConnector.open(currentUrl, Connector.READ_WRITE, true);

                AppController.netOut += currentUrl.length() + 220;
                localConnection.setRequestProperty("User-Agent", Texts.userAgent);
                AppController.netOut += 14 + Texts.userAgent.length();               

                break;
            }
            while (url != null && iterations < 5);
        }
        catch (IOException ioe)
        {
            // Any I/O error while probing closes the connection and is turned into a null return,
            // which download() reports with its own message.
            try
            {
                if (localConnection != null)
                {
                    localConnection.close();
                }
            }
            catch (IOException e)
            {
            }
            localConnection = null;
        }
      
        // The target name is chosen only with autoName: the header name if present, else the base
        // name of the final address. Each successful probe then goes into history.
        if (localConnection != null)
        {
            String fileNameFromHeader = parseFileName(contentDisposition);

            if (!fileNameFromHeader.equals("") && autoName)
            {
                fileName = AppController.rootPath + fileNameFromHeader;
            }
            else
            {
                if (autoName)
                {
                    fileName = AppController.rootPath + baseName(PathUtil.decodeName(PathUtil.fileNameOf(currentUrl)));
                }
            }

            addToHistory();
        }


        return localConnection;
    }

    /**
     * Takes the text after filename=, strips surrounding quotes and keeps the base name; a missing
     * header or no filename= gives an empty string. For attachment; filename=b.zip the result is
     * b.zip.
     */
    private static String parseFileName(String contentDisposition)
    {
        String fileNameFromHeader = "";

        if (contentDisposition != null)
        {
            int index = contentDisposition.indexOf("filename=");
           
            if (index != -1)
            {
                fileNameFromHeader = contentDisposition.substring(index + 9);
            }
           
            if (PathUtil.startsWithChar(fileNameFromHeader, '"') && PathUtil.endsWithChar(fileNameFromHeader, '"'))
            {
                fileNameFromHeader = fileNameFromHeader.substring(1, fileNameFromHeader.length() - 1);
            }
        }

        return baseName(fileNameFromHeader);
    }

    /**
     * Keeps the part after the last slash or backslash, so dir\x.txt gives x.txt and a name
     * without separators stays whole. A base of . or .. becomes empty.
     */
    private static String baseName(String name)
    {
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(slash + 1);

        return base.equals(".") || base.equals("..") ? "" : base;
    }

    /**
     * Sets Cookie and Referer when given, a User-Agent (a fixed default when none is set), and
     * bytes=0- as Range only when requestType is not -1. The network counters add 220 plus the
     * header lengths.
     */
    private void setHeaders(HttpConnection localConnection, String cookie, String ref, int requestType)
        throws IOException
    {
        AppController.netOut += currentUrl.length() + 220;

        if (cookie != null)
        {
            localConnection.setRequestProperty("Cookie", cookie);
            AppController.netOut += 10 + cookie.length();
        }
        if (ref != null)
        {
            localConnection.setRequestProperty("Referer", ref);
            AppController.netOut += 11 + ref.length();
        }
        if (Texts.userAgent == null || Texts.userAgent.equals(""))
        {
            Texts.userAgent = "Opera/8.50 (Win32; U)";
        }
       
        localConnection.setRequestProperty("User-Agent", Texts.userAgent);
        AppController.netOut += 14 + Texts.userAgent.length();

        if (requestType != -1)
        {
            localConnection.setRequestProperty("Range", "bytes=0-");
        }
    }

    /**
     * On the first pass returns the given referer, or the current address when it is null or
     * empty. On later passes the previous address becomes the referer, a url without :// is
     * prefixed with PathUtil.parentDir of the previous address, and currentUrl moves to it.
     */
    private String resolveUrl(String currentReferer, int iterations)
    {
        String ref = currentReferer;
       
        if (ref == null || ref.equals(""))
        {
            ref = currentUrl;
        }
       
        if (iterations > 0)
        {
            ref = currentUrl;
           
            if (url.indexOf("://") == -1)
            {
                url = PathUtil.parentDir(currentUrl) + url;
            }
           
            currentUrl = url;
        }
 
        return ref;
    }

    /**
     * Reads the first Set-Cookie value and then the status code, which sends the request if it is
     * not yet sent; the status goes into responseCode as a side effect.
     */
    private String readCookie(HttpConnection localConnection)
        throws IOException
    {
        String cookie;

        cookie = localConnection.getHeaderField("Set-Cookie");

        if (cookie != null)
        {
            AppController.netIn += 14 + cookie.length();
        }

        responseCode = localConnection.getResponseCode();                        
        
        AppController.netIn += 150;

        return cookie;
    }

    /**
     * Runs the same redirect loop as openConnection, for up to eleven passes, sending Range
     * bytes=0- so Accept-Ranges reflects range support. It then lists address, header file name,
     * dates, status, length and range support in an alert. Any exception shows one generic error
     * alert, and the connection is closed in all cases.
     */
    private void showFileInfo()
    {
        HttpConnection localConnection = null;
        rangeSupported = true;
        acceptRanges = null;
        String cookie = null;
        String ref = referer;
        String contentDisposition = null;
        StringBuffer fileInfo = new StringBuffer();
        int iterations;
       
        currentUrl = url;
        iterations = 0;

        try
        {
            do
            {
                ref = resolveUrl(ref, iterations);

                if ((localConnection = (HttpConnection)FakeConnector.open(currentUrl, Connector.READ_WRITE, true)) == null)
                {
                    // A failed open jumps to the generic error alert.
                    throw new Exception();
                }
               
                setHeaders(localConnection, cookie, ref, 0);
                iterations++;
                acceptRanges = localConnection.getHeaderField("Accept-Ranges");
                // Recomputed on each hop, so the value shown is that of the last response.
                rangeSupported = acceptRanges != null && !acceptRanges.toUpperCase().equals("NONE");

                cookie = readCookie(localConnection);
               
                if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM)
                {
                    url = localConnection.getHeaderField("Location"); //NOI18N                        

                    if (url != null)
                    {
                        AppController.netIn += url.length();
                    }
                    
                    localConnection.close();
                    continue;
                }
               
                contentDisposition = localConnection.getHeaderField("Content-Disposition");

                break;
            }
            while (url != null && iterations <= 10);

            String fileNameFromHeader = parseFileName(contentDisposition);

            fileInfo.append(Texts.get(264)).append(currentUrl).append(" \n\n");
            fileInfo.append(fileNameFromHeader).append(" \n\n");
            fileInfo.append(Texts.get(265)).append(Texts.get(localConnection.getDate())).append(" \n\n");
            fileInfo.append(Texts.get(266)).append(Texts.get(localConnection.getLastModified())).append(" \n\n");
            fileInfo.append(Texts.get(267)).append(localConnection.getResponseMessage()).append(" \n\n");
            fileInfo.append(Texts.get(268)).append(localConnection.getResponseCode()).append(" \n\n");
            // The length is shown as -1 when the server does not report it.
            fileInfo.append(Texts.get(269)).append((int)localConnection.getLength()).append(" \n\n");
            fileInfo.append(Texts.get(rangeSupported ? 185 : 186));

            // The final address becomes url, so a later download starts from it.
            url = currentUrl;

            if (AppController.platform != 4 && autoName)
            {
                fileName = AppController.rootPath + (!fileNameFromHeader.equals("") ? fileNameFromHeader : baseName(PathUtil.decodeName(PathUtil.fileNameOf(url))));
                AppController.display.post(StringTable.getString(60) + "2");
            }

            AppController.show(Texts.get(216), fileInfo.toString(), AppController.display);
        }
        catch (Exception ce)
        {
            AppController.show(Texts.get(187), Texts.get(188), AppController.display);
        }
        finally
        {
            try
            {
                if (localConnection != null)
                {
                    localConnection.close();
                }
            }
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     * History is keyed by url, which after openConnection equals the final address. A known
     * address keeps its old pair unchanged; a new one goes to the front, and at 60 entries the
     * oldest pair is dropped first.
     */
    private void addToHistory()
    {
        // Platform 4 has no history list, so nothing is kept there.
        if (history == null)
        {
            return;
        }

        boolean inHistory = false;
        int size = history.size();
       
        for (int i = 0; i < size; i += 2)
        {
            String href = (String)history.elementAt(i);
           
            if (href != null && href.equals(url))
            {
                inHistory = true;
                break;
            }
        }

        if (!inHistory)
        {
            if (size == 60)
            {
                // Two removals from the end drop the oldest address and its file name together.
                history.removeElementAt(history.size() - 1);
                history.removeElementAt(history.size() - 1);
            }
           
            history.insertElementAt(url, 0);
            history.insertElementAt(fileName, 1);
            // Marks the history as changed.
            AppController.dirty = true;
        }
    }

    /**
     * owner.openUrl prepares owner.storage; when it stays null no download starts.
     */
    public final void openUrl(String dest)
    {
        owner.openUrl();

        if (owner.storage == null)
        {
            return;
        }

        startDownload(dest);
    }

    /**
     * Joins the platform prefix from initStorage with the current root path.
     */
    public final String getStorageRoot()
    {
        return storagePrefix + AppController.rootPath;
    }

    /**
     * Does nothing when history is empty. Only the addresses are listed, so list row n maps to the
     * pair at 2n and 2n+1.
     */
    public final void showHistory()
    {
        if (history == null || history.isEmpty())
        {
            return;
        }
       
        List historyList = new List(Texts.get(217), Choice.IMPLICIT);
        historyList.setSelectCommand(selectCommand);
        historyList.addCommand(deleteCommand);
        historyList.addCommand(infoCommand);
        historyList.addCommand(backCommand);
        historyList.setCommandListener(this);
       
        int size = history.size();
       
        for (int i = 0; i < size; i += 2)
        {
            historyList.append((String)history.elementAt(i), null);
        }
       
        AppController.show(historyList);
    }

    /**
     * Routes list commands (select, info, delete, back or close) and the prompt answers. Confirm
     * and decline both clear prompting, which releases the worker spinning in download().
     */
    public final void commandAction(Command cmd, Displayable disp)
    {        
        if (MultiME.previewCommandAction(this, cmd, disp))
        {
            return;
        }
        
        if (cmd == selectCommand)
        {
            if (disp instanceof List)
            {
                int selected = ((List)disp).getSelectedIndex();
                // Row n reads the address at 2n and the file name at 2n+1.
                currentUrl = (String)history.elementAt(selected * 2);
                fileName = (String)history.elementAt(selected * 2 + 1);
                                
                AppController.display.post(StringTable.getString(60) + "2");
                return;
            }
        }

        if (cmd == infoCommand)
        {
            if (disp instanceof List)
            {            
                String dest;            
                int selected = ((List)disp).getSelectedIndex();
                String name = (String)history.elementAt(selected * 2);
                dest = (String)history.elementAt(selected * 2 + 1);
                // Shows the address and file name of the selected pair.
                AppController.display.askDelete(Texts.get(189) + name + Texts.get(218) + dest);

                return;
            }

        }

        if (cmd == deleteCommand)
        {
            if (disp instanceof List)
            {            
                List list = (List)disp;
                
                // An empty list or no selection leaves history untouched.
                if (list.size() == 0)
                {
                    return;
                }
                
                int selected = list.getSelectedIndex();   
            
                if (selected == -1)
                {
                    return;
                }

                try
                {
                    // Row n is the pair at 2n and 2n+1. Both removals use 2n, because the file name
                    // shifts down into that place. An out-of-range index only returns to the main
                    // screen.
                    history.removeElementAt(selected * 2);
                    history.removeElementAt(selected * 2);
                    AppController.dirty = true;
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    AppController.display.post(StringTable.getString(60) + "2");
                }

                // After a deletion the list is rebuilt, or the main screen returns once nothing is
                // left.
                if (history.isEmpty())
                {
                    AppController.display.post(StringTable.getString(60) + "2");
                }
                else
                {
                    showHistory();
                }

                return;
            }
        }

        else if (cmd == backCommand || cmd == closeCommand)
        {
           AppController.show(AppController.display);

           return;
        }

        if (cmd == confirmCommand)
        {
            // Keeps the worker going; set before prompting is cleared so the worker reads the
            // answer.
            confirmed = true;
            prompting = false;

            if (starting && AppController.paused)
            {
                AppController.display.currentItem.reset();
            }

            AppController.show(AppController.display);
            
            AppController.display.repaint();
            return;
        }

        if (cmd == declineCommand)
        {
            // Makes the worker call finish() once it sees prompting cleared.
            confirmed = false;
            prompting = false;
        }
        
        else 
        {
            return;
        }

        AppController.display.post(StringTable.getString(60) + "2");
    }

    /**
     * Sets aborted, closes all streams, drops the worker reference, clears paused and resets the
     * screen. It needs a worker thread to have been started, since markFinished uses it.
     */
    public final void finish()
    {
        FormCommands.state = 0;
        stopWorker();                
        closeStreams();
        markFinished();                
        AppController.paused = false;
        resetState();        
    }

    /**
     * Only sets aborted, so the copy loop ends after its current chunk; it also clears paused.
     */
    public final void pause()
    {
        stopWorker();
       
        AppController.paused = false;
    }

    /**
     * Clears showProgress and resets the current item; static so it can run without an instance.
     */
    public static void resetState()
    {
        showProgress = false;        
        FormCommands.state = 0;
        AppController.display.currentItem.reset();
    }

    /**
     * Sets paused and resets the screen; the worker keeps running.
     */
    public final void cancel()
    {
        AppController.paused = true;
        resetState();
    }

    private void finishIfAborted()
    {
        // An end that is not marked finished switches the screen to mode 1.
        if (aborted && !finished)
        {
            setMode(1);
        }
    }

    /**
     * confirmed starts out true, which is the value that lets download() go past its prompts.
     */
    private void resetFlags()
    {
        // Cleared at the start of every download so flags from an earlier session do not carry
        // over.
        finished = false;
        aborted = false;
        confirmed = true;
    }

    /**
     * Lowers the thread's priority and drops the reference; the thread itself ends only when run()
     * returns.
     */
    private void markFinished()
    {
        finished = true;
        worker.setPriority(Thread.MIN_PRIORITY);
        worker = null;
    }

    private void stopWorker()
    {
        // Only a flag: the worker notices it at its next check.
        aborted = true;                
    }

// ---------------------------  UI  --------------------------//

    public final String getCurrentName()
    {
        // Returns the trimmed text of the current item, the referer when that text is blank, or an
        // empty string without a current item.
        if (AppController.display.currentItem.current != null)
        {
            String currentName = Texts.trim(AppController.display.currentItem.current.getText());

            if (Texts.isBlank(currentName))
            {
                return referer;
            }

            return currentName;
        }

        return "";
    }

    /**
     * Works in kilobytes. start shows a placeholder; contentLengthReceived shows only the total
     * size before any data; otherwise percent, size, time left and rate come from bytes and
     * elapsed time. Example: 51200 of 102400 bytes in 10 s from offset 0 gives 50%, 50/100 KB and
     * 5120 B/s.
     */
    private void updateProgress(boolean start, boolean contentLengthReceived, long startTime, long responseLength, long bytesReceived, long startPosition)
    {
        String title;
        String size;
        String time;
        String speed;
        long kbytesReceived;
        long kbytesTotal;
        int bytesPerSecond;

        if (start)
        {
            showProgress(true, "", Texts.get(200), "", "", 0, 0);
            return;
        }

        kbytesReceived = bytesReceived / 1024L;
        bytesPerSecond = 0;

        if (contentLengthReceived)
        {
            // An unknown or zero length shows a question mark and an empty bar.
            if (responseLength <= 0L)
            {
                title = "";
                size = Texts.get(201) + "?";
                time = "";
                speed = "";
                kbytesTotal = 0L;
                kbytesReceived = 0L;
            }
            else
            {
                responseLength /= 1024L;
                title = "";
                size = Texts.get(201) + responseLength + Texts.get(159);
                time = "";
                speed = "";
                kbytesTotal = responseLength;
                kbytesReceived = 0L;
            }
        }
        else
        {
            kbytesTotal = responseLength / 1024L;
           
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedMillis = currentTimeMillis - startTime;
           
            if (elapsedMillis != 0L)
            {
                // Counts only this session's bytes, so a resume does not inflate the rate: 20480
                // bytes past the offset in 4000 ms give 5120 B/s.
                bytesPerSecond = (int)(1000l * (bytesReceived - startPosition) / elapsedMillis);
            }
           
            if (kbytesTotal > 0L)
            {
                currentTimeMillis = 0l;
               
                if (bytesPerSecond != 0)
                {
                    // The remaining kilobytes times 1024 divided by bytesPerSecond gives seconds.
                    // For example, 100 KB left at 1024 B/s gives 100 s, shown as 1:40.
                    currentTimeMillis = (kbytesTotal - kbytesReceived) * 1024L / bytesPerSecond;
                }
                else
                {
                    // With no rate yet, the remaining kilobytes times 1024 are shown as the
                    // seconds left.
                    currentTimeMillis = (kbytesTotal - kbytesReceived) * 1024L;
                }

                // Math.abs keeps the figures non-negative when more than the reported size has
                // arrived.
                long minLeft = Math.abs(currentTimeMillis) / 60L;
                long secLeft = Math.abs(currentTimeMillis) % 60L;

                // Integer division: 33 of 100 KB shows 33%.
                title = kbytesReceived * 100L / kbytesTotal + "%";
                size = kbytesReceived + Texts.get(159) + "/" + kbytesTotal + Texts.get(159);
                time = Texts.get(202) + minLeft + ":" + (secLeft >= 10L ? "" : "0") + secLeft;
                speed = Texts.get(203) + bytesPerSecond + Texts.get(204);
            }
            else
            {
                // Without a total, size shows the kilobytes received, the rate goes into the time
                // line and the bar stays empty.
                title = "";
                size = kbytesReceived + Texts.get(159);
                time = Texts.get(203) + bytesPerSecond + Texts.get(204);
                speed = "";
                kbytesTotal = 0L;
                kbytesReceived = 0L;
            }
        }

        // The second argument (the percentage) is stored as titleText and drawn in bold on the
        // bar.
        showProgress(false, title, size, time, speed, (int)kbytesTotal, (int)kbytesReceived);
    }

    /**
     * Stores the texts and bar values that paintProgress draws; the first call switches to mode 0.
     * Keeping totalBytes at least 1 means the bar scale is never zero.
     */
    private void showProgress(boolean unknownSize, String title, String size, String time, String speed, int sizeTotal, int sizeDone)
    {
        AppController.show(AppController.display);

        if (unknownSize)
        {
            setMode(0);
        }

        nameText = PathUtil.fileNameOf(fileName);
        statusText = Texts.get(209) + (rangeSupported ? Texts.get(152) : Texts.get(153));
        this.unknownSize = unknownSize;
        this.sizeText = size;
        titleText = title;
        timeText = time;
        speedText = speed;
        totalBytes = sizeTotal > 0 ? sizeTotal : 1L;

        setBytesDone(sizeDone);
    }

    /**
     * Repaints only the progress area: five text lines, 11 pixels of gaps and the bar.
     */
    private void setBytesDone(long sizeDone)
    {
        bytesDone = sizeDone;

        // repaint the progress area
        AppController.display.repaint(AppController.display.currentItem.itemX, AppController.display.currentItem.itemY, AppController.display.getWidth(), 5 * lineHeight + 11 + barHeight);
    }

    /**
     * Stores the mode in Settings2, posts the mode event, recomputes the bar layout and repaints.
     */
    public final void setMode(int mode)
    {
        Settings2.mode = mode;
        AppController.display.post(StringTable.getString(79));
        layoutProgress();
        AppController.display.repaint();
    }

    private void layoutProgress()
    {
        FormCommands.state = 2;
        int width = AppController.display.getWidth();
        // The bar is two pixels taller than the bold font, so the percentage drawn over it fits
        // inside.
        barHeight = FormCommands.boldFont.getHeight() + 2;
        barMargin = 3;
        // Leaves a 3-pixel margin on each side of the screen.
        barWidth = width - barMargin * 2;
        lineHeight = FormCommands.font.getHeight();
    }

    /**
     * Draws, top to bottom, file name, size, bar with the percentage over it, time left (only when
     * set), speed, and the status line unless the size is unknown. It relies on showProgress
     * having set the text fields.
     */
    public final void paintProgress(Graphics g)
    {
        if (AppController.display.currentItem == null)
        {
            return;
        }

        int x = AppController.display.currentItem.itemX;
        int y = AppController.display.currentItem.itemY;
        int rightX = AppController.display.currentItem.itemWidth + AppController.display.currentItem.itemX;

        g.setColor(0);
        int centerX = (x + rightX) / 2;
        g.setFont(FormCommands.font);

        g.drawString(nameText, centerX, y, Graphics.HCENTER | Graphics.TOP);
        y = y + lineHeight + 1;
        g.drawString(sizeText, x + 3, y, Graphics.TOP | Graphics.LEFT);
        y = y + lineHeight + 1;

        drawProgressBar(g, x + barMargin, y, barWidth, barHeight);

        // Moves the percentage one pixel below the bar's top edge so it sits inside the frame.
        y++;

        g.setFont(FormCommands.boldFont);
        g.drawString(titleText, centerX, y, Graphics.HCENTER | Graphics.TOP);

        g.setFont(FormCommands.font);

        if (!timeText.equals(""))
        {
            y += barHeight + 2;
            g.drawString(timeText, x+3, y, Graphics.TOP | Graphics.LEFT);
        }

        // Without a time line, speed follows one line below the bar's top.
        y += 2;
        y += lineHeight;

        g.drawString(speedText, x+3, y, Graphics.TOP | Graphics.LEFT);

        if (!unknownSize)
        {
            y += lineHeight + 2;
            g.drawString(statusText, x+3, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws inside a clip just larger than the bar: frame, a filled part darkening downwards, a
     * gradient for the rest, up to three edge lines at the boundary, then the frame again; the old
     * clip is restored even on error.
     */
    private void drawProgressBar(Graphics g, int x, int y, int width, int height)
    {
        // save current clip rect
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        try
        {
            g.setClip(x-1, y-1, width+2, height+2);

            // draw a frame around bar
            g.setColor(FormCommands.palette[26]);
            g.drawRect(x, y, width-1, height);

            // Shrinks the area by the frame so the fill stays inside it.
            x++;
            y++;
            width-=2;
            height--;

            // calc bar size
            int sizetotal = (int)totalBytes;
            int sizedone = (int)bytesDone;
            // Scales the fill to the inner width: 25 of 100 KB on a 100-pixel bar fills 25 pixels.
            int filledWidth = sizetotal == 0 ? 0 : width * sizedone / sizetotal;

            // draw the filled part, darkening line by line downwards
            int color = FormCommands.palette[27];

            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;

            // Each row subtracts its own index from every channel, so a channel of 200 draws 200,
            // 200, 199, 197, 194; once any channel goes negative all become 0.
            for (int i = 0; i < height;)
            {
                g.setColor(red, green, blue);
                g.drawLine(x, y + i, x + filledWidth, y + i);
                red -= i;
                green -= i;
                blue -= i;
                if (red < 0 || green < 0 || blue < 0)
                {
                    red=blue=green=0;
                }

                i++;
            }

            // The free width decides how many of the one to three edge lines fit.
            int emptyWidth = width - filledWidth;

            Texts.fillGradient(g, x + filledWidth, y, width - filledWidth, height + 1, FormCommands.palette[29], FormCommands.palette[30]);

            if (emptyWidth >= 1)
            {
                g.setColor(FormCommands.palette[21]);
                g.drawLine(x + filledWidth, y, x + filledWidth, y + height - 1);
                
                if (emptyWidth >= 2)
                {
                    g.setColor(FormCommands.palette[22]);
                    g.drawLine(x + filledWidth + 1, y, x + filledWidth + 1, y + height - 1);
                    g.drawLine(x + filledWidth + 1, y, width+3, y);
                    
                    if (emptyWidth >= 3)
                    {
                        g.setColor(FormCommands.palette[23]);
                        g.drawLine(x + filledWidth + 2, y + 1, x + filledWidth + 2, y + height - 1);
                        g.drawLine(x + filledWidth + 2, y + 1, width, y + 1);
                    }
                }
            }

            g.setColor(FormCommands.palette[26]);
            // Restores the frame geometry so the outer frame is drawn over the fill's edges.
            x--; y--; width++; height++;
            g.drawRect(x, y, width, height);

            g.setColor(FormCommands.palette[28]);
        }
        catch (Exception e)
        {
            // drawing errors are ignored
        } 
        finally
        {
            // back to saved clip rect
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }  

    /**
     * Repeats the static initializer's assignments, setting the shared flags and history back to
     * their load-time defaults.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("fk");
        prompting = false;
        autoName = true;
        showProgress = false;
        history = null;
    }

    /**
     * Clears every static field; unlike the initializer it leaves autoName false.
     */
    public static void staticSuperCleaningRoutine()
    {
        prompting = false;
        autoName = false;
        showProgress = false;
        history = null;
        resetRequested = false;
    }
    
    /**
     * Load-time defaults: no prompt pending, automatic naming on, no forced progress, no history
     * yet.
     */
    static
    {
        MultiME.classLoaded("fk");
        prompting = false;
        autoName = true;
        showProgress = false;
        history = null;
    }
}
