package com.evrevex.njsw.util;

import com.talrivel.android.util.AndroidSerialNumbers;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTP utils.
 */

@SuppressWarnings("unused")
public class FtpUtil {

     /**
      * Capture-group indices into pattern. Group 2 wraps the optional user:password@ part and
      * group 6 the optional :port part, so neither is read directly.
      */
     final static private int GROUP_PROTO         = 1;
     final static private int GROUP_USER_NAME     = 3;
     final static private int GROUP_PASSWORD      = 4;
     final static private int GROUP_HOST_NAME     = 5;
     final static private int GROUP_PORT          = 7;
     final static private int GROUP_PATH_NAME     = 8;

     final static private Pattern pattern = Pattern.compile("^(ftp|ftps)://(([^/]+):([^/]+)@)?([^/:]+)(:([^/]+))?/(.+)$", Pattern.CASE_INSENSITIVE);

     private String url;
     private Matcher matcher;
     private FTPClient ftp = null;
     private String pathname;

     public FtpUtil(String url) throws IllegalArgumentException{
         try{
              this.url = url;
              matcher = pattern.matcher(url);
              if (!matcher.matches()){
                  throw new IllegalArgumentException(
                      "ftp url format error: " + url
                  );
              }

              // The pattern is case-insensitive, so FTPS or Ftp is lowered before choosing the
              // plain or the TLS client.
              String proto = matcher.group(1).toLowerCase();
              if ("ftp".equals(proto)){
                  ftp = new FTPClient();
              } else if("ftps".equals(proto)){
                  ftp = new FTPSClient();
              }

              if (ftp == null){
                  throw new IllegalArgumentException(
                      "ftp url format error: " + url
                  );
              }

              String hostname = matcher.group(GROUP_HOST_NAME);
              // The port group is optional in the pattern: a URL with no port uses the protocol's
              // default port.
              int port = matcher.group(GROUP_PORT) == null ? ftp.getDefaultPort() : Integer.parseInt(matcher.group(GROUP_PORT));
              ftp.connect(hostname, port);

              String username = matcher.group(GROUP_USER_NAME);
              String password = matcher.group(GROUP_PASSWORD);
              // With no credentials in the URL, groups 3 and 4 are null and the login is
              // anonymous, with the device serial as the password.
              if (password == null || password.length() == 0){
                  ftp.login("anonymous", AndroidSerialNumbers.getModelSerial());
              } else {
                  ftp.login(username, password);
              }

              // The binary type is sent over the logged-in session, so transferred bytes are not
              // changed by ASCII line-ending conversion.
              ftp.setFileType(FTP.BINARY_FILE_TYPE);

         	  pathname = matcher.group(GROUP_PATH_NAME);

              ftp.enterLocalPassiveMode();
         } catch(SocketException e) {
         	e.printStackTrace();
         } catch(IOException e) {
         	e.printStackTrace();
         } catch(NumberFormatException e) {
            throw new IllegalArgumentException(
                "ftp url format error: " + url
            );
         }
     }

     public long getSize() {
        try {
            ftp.sendCommand("SIZE", pathname);
            // A SIZE reply like '213 1024' splits on the space to '1024', which parses to 1024.
            // Reply text that is not a number falls through to return 0.
            String sizeText = ftp.getReplyString().split(" ")[1].trim();
            return Long.parseLong(sizeText);
        } catch(IOException e) {
            e.printStackTrace();
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }

        return 0;   // 0 means we can't get the size or the file is empty.
    }

    public InputStream getInputStream() throws IllegalArgumentException, IOException{
        // Opens a data transfer of the URL's file. In Commons Net, the caller closes the stream
        // and then calls completePendingCommand before issuing another command.
        return ftp.retrieveFileStream(pathname);
    }

    public boolean completePendingCommand() throws IOException{
        return ftp.completePendingCommand();
    }

    public void disconnect() throws IOException{
        ftp.disconnect();
    }
}
