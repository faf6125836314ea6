package prinotro;

import it.sauronsoftware.jave.AudioAttributes;
import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncoderException;
import it.sauronsoftware.jave.EncodingAttributes;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ConverterController implements Initializable {
    
    @FXML   private TextField videoUrl;
    @FXML   private TextField audioUrl;
    @FXML   private Label status;
    @FXML   private Button btnConvert;
    @FXML   private ProgressBar progressBar;
    
    /**
     * Fills both path fields from a chosen MP4 and enables Convert. Cancelling the dialog leaves
     * the fields and button as they were, and any exception is only printed.
     */
    @FXML
    public void chooseVideo() {
        try {
            FileChooser fileChooser = new FileChooser();//taking the file chooser object
            // The button must already be shown in a scene, because its window becomes the dialog's
            // owner.
            Stage stage = (Stage) btnConvert.getScene().getWindow();//getting the instance of the present window
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("MP4 Files", "*.mp4"));//setting the extension filter
            File selectedFile = fileChooser.showOpenDialog(stage);
            if (selectedFile != null) {
                String path = selectedFile.getAbsolutePath(); //gets the path of the selected file
                videoUrl.setText(path);
                // The output path is the input path with every ".mp4", in any case, replaced by
                // ".mp3", so C:\media\clip.MP4 gives C:\media\clip.mp3 in the same folder.
                audioUrl.setText(path.replaceAll("(?i)\\.mp4", ".mp3"));
                btnConvert.setDisable(false);
                status.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes an MP3 to the path in the audio field; an EncoderException from the encoder
     * propagates to the caller.
     */
    public void prepareConvert(File video) throws EncoderException {
        File audioFile = new File(audioUrl.getText());
        AudioAttributes audio = new AudioAttributes(); //create audio attributes 
        audio.setCodec("libmp3lame"); //setCodec of audio
        // 128000 bits per second, which is 128 kbps, stereo at 44.1 kHz.
        audio.setBitRate(128000); //setting the bitrate 
        audio.setChannels(2); //setting the number of channels
        audio.setSamplingRate(44100); //setting the sampling rate

        EncodingAttributes attrs = new EncodingAttributes(); //create encoding attributes object
        attrs.setFormat("mp3");//setting the output format to mp3
        attrs.setAudioAttributes(audio);//setting the audio attribute to be used during encoding

        Encoder encoder = new Encoder();//creating encoder object
        encoder.encode(video, audioFile, attrs);//performing the conversion
    }
    
    /**
     * Runs the encoding on a separate thread so the UI stays responsive. The button stays disabled
     * until the task reports success or failure, which prevents a second conversion from starting
     * meanwhile.
     */
    @FXML
    void convert(ActionEvent event) {
        status.setText("Converting...");
        btnConvert.setDisable(true);
        progressBar.setProgress(0D);
        // A negative value puts the bar into indeterminate mode, since the encoder reports no
        // progress here.
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        status.setText("Converting...");
        
        // The video path is read here on the FX thread and captured by the task.
        File videoFile = new File(videoUrl.getText());
        Task<Void> conversionTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                prepareConvert(videoFile);
                return null;
            }
            
            @Override
            protected void succeeded() {
                progressBar.progressProperty().unbind(); //unbind the task with gui elements
                progressBar.setProgress(1);
                status.setText("COMPLETED");
                // The fields are cleared below, so Convert waits for the next chosen video.
                btnConvert.setDisable(true);
                videoUrl.setText("");
                audioUrl.setText("");
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.initOwner(btnConvert.getScene().getWindow());
                alert.setHeaderText(null);
                alert.setContentText("Conversion completed successfully!");
                alert.show();
            }
            
            @Override
            protected void failed() {
                Throwable ex = getException();
                ex.printStackTrace();
                progressBar.progressProperty().unbind(); //unbind the task with gui elements
                progressBar.setProgress(0d);
                status.setText("Error in Conversion!... 0%");
                btnConvert.setDisable(false);
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initOwner(btnConvert.getScene().getWindow());
                alert.setHeaderText(null);
                alert.setContentText("Something went wrong: " + ex.getMessage());
                alert.show();
            }
        };
        
        new Thread(conversionTask).start(); //creates a thread and starts
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        progressBar.setProgress(0d);
        status.setText("Select Video To Convert...");
    }
}
