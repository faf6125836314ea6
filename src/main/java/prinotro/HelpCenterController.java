/*
 * Fills a text area with fixed help and credit text when the view loads, and closes its window on
 * the exit action. All of the content is written in initialize as literal strings, in the order
 * they appear in the code.
 */
package prinotro;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class HelpCenterController implements Initializable {
    
     /**
      * Holds all of the help text; its contents come only from initialize.
      */
     @FXML  private TextArea area;
     @FXML private Button btnExit;
     
    
    /**
     * Hides the window containing the control that fired the event; the event source must be a
     * Node, or the cast throws ClassCastException.
     */
    @FXML
    void exit(ActionEvent  e){
         ((Node)e.getSource()).getScene().getWindow().hide();
    }
     @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This first setText replaces whatever the area held, and each later line appends by
        // reading the current text back, so reordering these lines reorders the displayed help.
        area.setText("*********************      Welcome To Acme Media       ********************\n");
        area.setText(area.getText()+"This Applications can be used to:\n    ♫Play local Audios and Videos (mp3 & mp4)\n    ♫Stream YouTube Videos\n    ♫Convert MP4 to MP3 (coming soon)\n\n");
        area.setText(area.getText()+"How To Use the Application\n\n");
        area.setText(area.getText()+"Play --> plays the video or audio. \n");
        area.setText(area.getText()+"Pause --> pauses the video or audio. \n");
        area.setText(area.getText()+"Reload --> starts the video or audio again. \n");
        area.setText(area.getText()+"Skip --> skips the video or audio 10 seconds ahead. \n");
        area.setText(area.getText()+"Back --> returns the video or audio 10 seconds before. \n");
        area.setText(area.getText()+"\nFirst Slider --> increase or decrease volume..\n");
        area.setText(area.getText()+"Second Slider --> increase or decrease play rate/speed..  \n");
        area.setText(area.getText()+"\n>>>File\n");
        area.setText(area.getText()+"Open Folder --> play songs or videos in the selected folder. \n");
        area.setText(area.getText()+"Open Video --> select video to watch.  \n");
        area.setText(area.getText()+"Open Audio --> select audio to listen. \n");
        area.setText(area.getText()+"Open Converter --> Opens a video to audio converter. Contact Vendor to set up if it does not open.  \n");
        area.setText(area.getText()+"Close --> Exits the Media Player. \n");
        area.setText(area.getText()+"\n>>>Play\n");
        // The play rates named here are plain text and must be edited by hand to stay in step with
        // the player.
        area.setText(area.getText()+"Speed- Faster sets play rate to 1.3.\n");
        area.setText(area.getText()+"Speed- Normal sets play rate to 1.0.\n");
        area.setText(area.getText()+"Speed- Slower sets play rate to 0.8.\n");
        area.setText(area.getText()+"Mute-mute --> removes the audio.\n");
        area.setText(area.getText()+"Mute-unmute --> returns the audio.\n");
        area.setText(area.getText()+"Start --> set the media at the beginning.\n");
        area.setText(area.getText()+"Stop --> set the media at the end.\n");
        area.setText(area.getText()+"Attention --> Reduce the media volume.\n");
        area.setText(area.getText()+"Details --> Display media name.\n");
        area.setText(area.getText()+"\n>>>Mouse Clicks\n");
        area.setText(area.getText()+"Single click--> Clear Viewport\n");
        area.setText(area.getText()+"Double click --> Enter fullscreen\n");
        area.setText(area.getText()+"Triple click --> Exit fullscreen\n");
        area.setText(area.getText()+"\n>>>Mouse moves\n");
        area.setText(area.getText()+"Mouse out of media player --> clears viewport\n");
        area.setText(area.getText()+"Mouse in the media player --> Show Buttons/options\n");
        area.setText(area.getText()+"Moving mouse when viewport is clear --> Show Buttons/options\n");
        area.setText(area.getText()+"\n>>>Key Controls | Short Cuts\n");
        // The shortcut list is descriptive only; no key handling is done in this class.
        area.setText(area.getText()+"SPACE --> Pause Video or Audio\n");
        area.setText(area.getText()+"ENTER --> Play Video or Audio\n");
        area.setText(area.getText()+"F --> Choose a Folder\n");
        area.setText(area.getText()+"V --> Choose a Video\n");
        area.setText(area.getText()+"A --> Choose an Audio\n");
        area.setText(area.getText()+"Y --> Entertain yourself by streaming Youtube Videos. \n");
        area.setText(area.getText()+"R --> Reload video or Audio\n");
        area.setText(area.getText()+"H --> Open Help Center\n");
        area.setText(area.getText()+"Ctrl + LEFT --> Play Next Media\n");
        area.setText(area.getText()+"ctrl + RIGHT --> Play Previous Media\n");
        // From here on the text holds credits and contact details, not usage help.
        area.setText(area.getText()+"\nAcme SoftWare Developers\n");
        area.setText(area.getText()+"©Copyright : 2020/2021\n");
        area.setText(area.getText()+"Developer--> Jane Doe\n");
        area.setText(area.getText()+"Year of Study --> 4th\n");
        area.setText(area.getText()+"Course: BSc Computer Science.\n");
        area.setText(area.getText()+"Chuka University..\n");
        area.setText(area.getText()+"Tel : 0700000000/0700000001 (M-PESA donations + official purposes only)\n");
        area.setText(area.getText()+"Email: jane.doe@mail.example\n");
        area.setText(area.getText()+"Youtube: Sample Channel...\n");
        area.setText(area.getText()+"FaceBook: Jane Doe\n");
        area.setText(area.getText()+"InstaGram-->@Jane Doe\n");
        // The closing line ends the text, leaving the area with the complete help as its content.
        area.setText(area.getText()+"\n Enjoy Using the Media Player\n");
    }   
 
}
