/*
 * Starts the JavaFX window: loads its layout from FXMLDocument.fxml, sets the icon and title,
 * centres and shows it. Closing the window first sets the shared exit flag, which the conversion
 * worker loop checks, and then ends the whole JVM.
 */
package BinToHex;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class BinToHex_2 extends Application {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(BinToHex_2.class, args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The resource is resolved relative to this class's package, so FXMLDocument.fxml and
        // images/logo.png must sit beside it in BinToHex.
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent e) {
                global.exitFlag = true;
                System.exit(0);
            }
        });
        Scene scene = new Scene(root);
        stage.setScene(scene);
        
        stage.getIcons().add(new Image (BinToHex_2.class.getResourceAsStream( "images/logo.png" ))); 
        stage.setTitle("RISCV BIN to HEX");
        stage.centerOnScreen();
        stage.show();
    }
}
