/*
 * Drives the converter window. handleButtonAction stores the chosen files, lists their names and
 * enables Convert. convertFiles then starts one background thread that writes each file as a text
 * file with a .hex suffix, in the same folder, at 16 bytes per line. The worker and the FX thread
 * share progressValue: a Timeline reads it every millisecond to move the bar. Status text reaches
 * the TextArea only through appendStatus, which hands it to the FX thread. stopConvert and
 * global.exitFlag decide when the worker's loop runs and ends.
 */
package BinToHex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLDocumentController implements Initializable {

    /**
     * Raw list of File objects from the chooser, null until files are first chosen; Convert stays
     * disabled until then.
     */
    List file;
    /**
     * Percent from 0 to 100, written by the worker and read by the Timeline; volatile so the FX
     * thread sees each update.
     */
    volatile double progressValue;
    /**
     * True means no pass is pending; the worker's loop converts only while it is false.
     */
    volatile boolean stopConvert = true;

    @FXML
    private TextArea fileList;
    @FXML
    private Label totalFiles;
    @FXML
    private Button convertBtn;
    @FXML
    private TextArea processStatus;
    @FXML
    private ProgressBar progressBar;

    Thread convertThread;
    /**
     * Repeats every millisecond once initialize starts it, dividing by 100 because ProgressBar
     * takes 0 to 1.
     */
    Timeline progressIndicator = new Timeline(
            new KeyFrame(Duration.millis(1), new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    progressBar.setProgress(progressValue / 100);
                }
            }));

    // ---- Convert Binary File to Hex (16 bytes per line) ----
    @FXML
    private void convertFiles(ActionEvent event) {
        System.out.println("Convert Function invoked");
        // A click while a pass is still running is ignored, and Convert stays enabled for later.
        if (convertThread != null && convertThread.isAlive()) {
            return;
        }
        stopConvert = false;
        // Only handleButtonAction enables the button again, after a new non-empty selection.
        convertBtn.setDisable(true);
        // The worker keeps this selection even if new files are chosen during its pass.
        final List file = this.file;
        convertThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Makes one pass over the selection, then leaves the loop and ends; a window close
                // ends it sooner.
                while (!global.exitFlag) {
                    if (!stopConvert) {
                        for (int i = 0; i < file.size(); i++) {
                            System.out.println("File " + file.get(i));
                            // Directory part of the path, e.g. "/data/soc.bin" gives "/data".
                            String filePath = file.get(i).toString().substring(0, file.get(i).toString().lastIndexOf(File.separator));
                            System.out.println("File path : " + filePath);
                            String path = file.get(i).toString();
                            int index = path.lastIndexOf(File.separator);
                            // Same folder plus the full input name plus ".hex", e.g.
                            // "/data/soc.bin.hex".
                            String fileName = filePath + File.separator + path.substring(index + 1) + ".hex";
                            System.out.println("File name index : " + index + "  File Name : " + fileName);

                            appendStatus("File: " + path.substring(index + 1) + "\n");

                            // ---- File Encoding to Hex -----
                            progressValue = 0.01;

                            File inputFile = (File) file.get(i);
                            long FileLength = inputFile.length();
                            System.out.println("FIle Length : " + FileLength);
                            // E.g. a 200-byte file gives 0.5 percent per byte; for an empty file
                            // the read loop never runs, so the infinite quotient is never used.
                            double percentPerByte = 100.0 / FileLength;

                            System.out.println("Length percent :" + percentPerByte);
                            try {
                                byte[] buffer = new byte[16];

                                FileInputStream inputStream = new FileInputStream(inputFile); 
                                            
                                File file_hex = new File(fileName);
                                if (!file_hex.exists()) {
                                    file_hex.createNewFile();
                                }
                                // FileWriter truncates any existing .hex file, so a rerun replaces
                                // the earlier output.
                                FileWriter hexFileWriter = new FileWriter(file_hex);
                                BufferedWriter hexWriter = new BufferedWriter(hexFileWriter);

                                int nRead;
                                int total = 0;
								// nRead can be below 16 on the last chunk; the unread slots hold
								// zeros from the fill at the end of the previous iteration, or
								// from the new array.
								while ((nRead = inputStream.read(buffer)) != -1) {
									
									// Masking with 0xff stops sign extension, so (byte)-1 prints
									// as "ff" rather than a longer value.
									String s1 = String.format("%02x", buffer[0] & 0xff);
									String s2 = String.format("%02x", buffer[1] & 0xff);
									String s3 = String.format("%02x", buffer[2] & 0xff);
									String s4 = String.format("%02x", buffer[3] & 0xff);

									String s5 = String.format("%02x", buffer[4] & 0xff);
									String s6 = String.format("%02x", buffer[5] & 0xff);
									String s7 = String.format("%02x", buffer[6] & 0xff);
									String s8 = String.format("%02x", buffer[7] & 0xff);									

									String s9 = String.format("%02x", buffer[8] & 0xff);
									String s10 = String.format("%02x", buffer[9] & 0xff);
									String s11 = String.format("%02x", buffer[10] & 0xff);
									String s12 = String.format("%02x", buffer[11] & 0xff);

									String s13 = String.format("%02x", buffer[12] & 0xff);
									String s14 = String.format("%02x", buffer[13] & 0xff);
									String s15 = String.format("%02x", buffer[14] & 0xff);
									String s16 = String.format("%02x", buffer[15] & 0xff);

									// Bytes are written last-first: a chunk 00 01 … 0e 0f becomes
									// the line "0f0e…0100", 32 hex digits ending in CRLF.
									hexWriter.write(s16+ s15 + s14 + s13 + s12 + s11 + s10 + s9 + s8 + s7 + s6 + s5
											+ s4 + s3 + s2 + s1 + "\r\n");
									total = total + nRead;
									// E.g. after 32 of 200 bytes, 0.5 × 32 gives 16 percent.
									progressValue = percentPerByte * total;
									// A short last chunk is padded with zeros, not the previous chunk's bytes.
									Arrays.fill(buffer, (byte) 0);
								}

                                // An empty input yields a .hex file holding only this message.
                                if (total == 0) {
                                    System.out.println("No valid input file (soc.bin) found !");
                                    hexWriter.write("No valid input file (soc.bin) found !");
                                }
                                inputStream.close();
                                hexWriter.close();
                                System.out.println("Read " + total + " bytes");

                                appendStatus("Completed.\n");
                                appendStatus("Output File : " + fileName + "\n\n");

                            } catch (FileNotFoundException ex) {
                                System.out.println("Unable to open file '" + fileName + "'");
                                appendStatus("Unable to open file '" + fileName + "'\n\n");
                            } catch (IOException ex) {
                                System.out.println("Error reading file '" + fileName + "'");
                                appendStatus("Error reading file '" + fileName + "'\n\n");
                            }
                            // Set after every file, whether it succeeded or failed.
                            progressValue = 100;
                        }
                        // Ends this pass and the thread; the next convert click starts a new one.
                        stopConvert = true;
                        break;
                    }
                }
            }
        });
        convertThread.start();
    }

    // ---- Append to Status on the FX Thread ----
    private void appendStatus(final String text) {
        // Controls may only be changed on the FX thread. Each queued task reads the current text
        // when it runs, so appends appear in the order they were posted.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                processStatus.setText(processStatus.getText() + text);
            }
        });
    }

    // ---- Choose File for Conversion ----
    @FXML
    private void handleButtonAction(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open File");
        List chosen = chooser.showOpenMultipleDialog(new Stage());
        // dialog was cancelled: keep the previous selection
        if (chosen == null) {
            return;
        }
        file = chosen;

        // An empty selection leaves the list, status and button as they were.
        if (file.size() != 0) {
            totalFiles.setText("Total files: " + file.size());
            fileList.setText("");
            for (int i = 0; i < file.size(); i++) {
                String path = file.get(i).toString();
                int index = path.lastIndexOf(File.separator);
                String fileName = path.substring(index + 1);
                // Rebuilds the text from the current contents, one name per line.
                fileList.setText(fileList.getText() + fileName + "\n");
            }
            processStatus.setText("");
            convertBtn.setDisable(false);
        }
    }

    // ---- Reverse String ----
    private String reverseStr(String dataStr) {
        String newStr = "";
        // Walks back two characters at a time, reversing byte order, e.g. "a1b2c3" gives "c3b2a1";
        // the input length must be even or substring gets a negative start.
        for (int i = dataStr.length(); i > 0; i -= 2) {
            newStr = newStr + dataStr.substring(i - 2, i);
        }
        return newStr;
    }

    // ---- Add Space before each byte ----
    private String addSpace(String dataStr) {
        String newStr = "";
        for (int i = 0; i < dataStr.length(); i = i + 2) {
            // Prefixes each two-character byte with two spaces, e.g. "a1b2" gives "  a1  b2"; the
            // length must be even.
            newStr = newStr + "  " + dataStr.substring(i, i + 2);
        }
        return newStr;
    }

    // ---- Add Zero Pad ----
    private String zeroPad(String dataStr) {
        final String zeroStr = "00000000";
        // Left-pads to eight characters, e.g. "1f" gives "0000001f"; an input longer than eight
        // makes the end index negative and throws.
        String newStr = zeroStr.substring(0, 8 - dataStr.length()) + dataStr;
        return newStr;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs for the window's lifetime, so the bar follows progressValue across every pass.
        progressIndicator.setCycleCount(Timeline.INDEFINITE);
        progressIndicator.play();
        convertBtn.setDisable(true);
    }
}
