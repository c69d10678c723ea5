/*
 * Runs a sliding-tile puzzle (taquin) in a Swing window. main builds a View, which lays out an
 * info label, a grid of tile buttons and a control panel, and creates the menus. All game state
 * for one board lives in a View.BoutonJeux object, which is replaced on start, size change,
 * restart, image choice and load. Its inner Matrix builds the grid of MonCadre buttons and handles
 * clicks: it records each move in the enpile vector, undo moves entries to depile and redo moves
 * them back, while a Swing timer advances the time counter every 100 ms. Games are saved as int
 * arrays with XMLEncoder and read back with XMLDecoder, but only after every element and attribute
 * of the file has passed the PERMIS check.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

class MonTaquin {
    /**
     * Building and showing the window is all the constructor does; from then on everything runs in
     * Swing event handlers.
     */
    public MonTaquin() {
        JFrame view = new View(this);
        view.setVisible(true);
    }
    public static void main(String[] args) {
        new MonTaquin();
    }
    /**
     * Main window and owner of the state that the nested panels and menus share through their view
     * reference: the current board bJeux, the grid side taille, the tile colour, the image, the
     * two counters and the timer.
     */
    static class View extends JFrame {
        /**
         * Screen size, read once, is used to centre this window, the score window and the credits
         * window.
         */
        Dimension screenSize;
        int wEcran, hEcran, wView, hView;
        CompteurPanel comptPanel, movePanel;
        JPanel fieldPanel;
        Timer timer;
        JButton bPause;
        /**
         * dejaAppui is true while the pause button reads "Reprend". imgApplique is passed to every
         * MonCadre that is built or redrawn, and ColorChooser only applies a colour while it is
         * false.
         */
        boolean dejaAppui, imgApplique;
        JLabel info;
        BoutonJeux bJeux;
        /**
         * Side length of the grid: 3 at first, and 3 to 10 through the Taille menu. BoutonJeux's
         * constructor also overwrites it, so it always matches the board last built.
         */
        int taille;  
        Color bColor;
        ImageIcon myImgIco;
        /**
         * Best score of this run only. It lives in memory and is neither saved nor loaded.
         */
        int highScore;
        private final MonTaquin taquin;

        public View(MonTaquin taquin) {
            super("MonTaquin2004");
            this.taquin = taquin;
            // Ajuster la taille de la fenetre d'apres la taille d'ecran.
            this.screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            this.wEcran = this.screenSize.width;
            this.hEcran = this.screenSize.height;
            this.dejaAppui = false;
            this.imgApplique = true;
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            Container contentPane = getContentPane();
            fieldPanel = new JPanel(); 
            JPanel scorePanel = new JPanel();
            // ActionPanel must be built before any BoutonJeux. Its constructor creates comptPanel,
            // movePanel and bPause, and Matrix writes movePanel.nb as it builds the grid.
            JPanel actionPanel = new ActionPanel(this);

            info = new JLabel("Bienvenu!! Cliquez sur le menu Option->Taille");
            info.setBorder(BorderFactory.createEmptyBorder());
            info.setBackground(Color.blue);
            info.setForeground(Color.yellow);
            scorePanel.add(info);
            scorePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            scorePanel.setBackground(Color.blue);
            
            bColor = Color.yellow;
            taille = 3;
            highScore = 0;
            // The relative path is resolved by Class.getResource. If it is not found, myImgIco is
            // null and resizeView falls back to a fixed window size.
            myImgIco = createImageIcon("images/kagaya01.jpg");

            resizeView();
            // Option 1 builds an ordered board cut from myImgIco. It is not shuffled and commence
            // stays false, so tile clicks only show a prompt until START is pressed.
            bJeux = new BoutonJeux(taille, null, null, 1);
            // The timer is only created here. START starts it, and the menus and pause button stop
            // and restart it.
            initTimer();
            JMenuBar menuBar = new JMenuBar();
            setJMenuBar(menuBar);
            JMenu menuJeux = new MenuJeux(this, "Jeux");
            JMenu menuOption = new MenuOption(this, "Option");
            JMenu menuSauvegarde = new SaveMenu(this, "Sauvegarde");
            JMenu menuAPropos = new JMenu("A Propos");
            menuAPropos.add(new InfoPerso(this,"A Propos"));
            menuBar.add(menuJeux);
            menuBar.add(menuOption);
            menuBar.add(menuSauvegarde);
            menuBar.add(menuAPropos);
            contentPane.add(scorePanel, BorderLayout.NORTH);
            contentPane.add(fieldPanel, BorderLayout.CENTER);
            contentPane.add(actionPanel, BorderLayout.SOUTH);
        }

        // Compte le temps tant que la partie n'est pas terminee.
        public void initTimer() {
            // A 100 ms period means comptPanel counts tenths of a second, so 600 ticks make one
            // minute. Once termine is set, the ticks still fire but no longer change the counter.
            timer = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!bJeux.termine) {
                        comptPanel.update();
                    }
                }
            });
        }

        /**
         * Returns null after printing to stderr when the resource is missing, and callers pass
         * that null straight on as a button icon.
         */
        public ImageIcon createImageIcon(String path) {
            URL imgURL = MonTaquin.class.getResource(path);
            if (imgURL != null) {
                return new ImageIcon(imgURL);
            } else {
                System.err.println("Couldn't find file: " + path);
                return null;
            }
        }

        // Adapte la fenetre a la taille de l'image et la centre sur l'ecran.
        public void resizeView() {
            // Without an image the window is 555 x 580. With one, it is 5 pixels wider and 140
            // taller than the image, leaving room for the menu bar, the label and the control
            // panel. Example: a 400 x 300 image gives 405 x 440, and on a 1280 x 1024 screen the
            // window is placed at (437, 292).
            if (myImgIco == null) {
                wView = 555;
                hView = 580;
            } else {
                wView = myImgIco.getIconWidth() + 5;
                hView = myImgIco.getIconHeight() + 140;
            }
            setSize(new Dimension(wView, hView));
            setLocation((wEcran - wView) / 2, (hEcran - hView) / 2);
            repaint();
        }

        // =============== ActionPanel ================
        static class ActionPanel extends JPanel implements ActionListener {
            JButton bstart, bmel, undo, redo;
            JLabel timeLabel, moveLabel;
            private final View view;

            public ActionPanel(View view) {
                this.view = view;
                JPanel upPanel = new JPanel(new GridLayout(1, 5));
                JPanel downPanel = new JPanel(new GridLayout(1, 4));
            
                bstart = new JButton( "START", view.createImageIcon("icon/start.gif"));
                bstart.addActionListener(this);
                bstart.setToolTipText("Debuter le jeux");
                bmel = new JButton("Melanger");
                bmel.addActionListener(this);
                bmel.setToolTipText("Melanger les pieces");
                undo = new JButton("Undo", view.createImageIcon("icon/back.gif"));
                undo.setToolTipText("Annuler un movement");
                undo.addActionListener(this);
                redo = new JButton("Redo", view.createImageIcon("icon/next.gif"));
                redo.addActionListener(this);
                redo.setToolTipText("Refaire un movement");
                view.bPause = new JButton( " Pause ",  view.createImageIcon("icon/pause.gif"));
                view.bPause.addActionListener(this);
                view.bPause.setToolTipText("Arreter le jeux pour un instant");
                upPanel.add(undo);
                upPanel.add(bstart);
                upPanel.add(redo);
                upPanel.add(view.bPause);
                upPanel.add(bmel);

                // Both counters use font size 12, which CompteurPanel also uses as its horizontal
                // drawing offset.
                view.comptPanel = new CompteurPanel(view, 0, 12);
                view.movePanel = new CompteurPanel(view, 0, 12);
                timeLabel = new JLabel("    Temps utilise : ");
                moveLabel = new JLabel("   Total Movements : ");
                downPanel.add(timeLabel);
                downPanel.add( view.comptPanel);
                downPanel.add(moveLabel);
                downPanel.add(view.movePanel);
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                // Only the counter row gets a preferred size, 25 pixels high. BoxLayout then
                // stacks the two rows vertically.
                downPanel.setPreferredSize(new Dimension(100, 25));
                add(upPanel);
                add(downPanel);
            }

            public void actionPerformed(ActionEvent e) {
                if (e.getSource()== bstart) {
                    view.fieldPanel.removeAll();
                    view.movePanel.removeAll();
                    view.bJeux =  view.new BoutonJeux( view.taille, null, null, 1);
                    view.bJeux.melanger();
                    view.bJeux.commence = true;
                    view.bJeux.termine = false;
                    view.info.setText("C'est partir!");
                    view.comptPanel.nb = 0;
                    view.timer.start();
                    view.bPause.setText(" Pause ");
                    view.dejaAppui = false;
                } else if (e.getSource()== bmel) {
                    // Reshuffles the current board without rebuilding it. melanger clears the undo
                    // and redo history and the move count but leaves commence as it is, so a
                    // running game keeps running.
                    view.bJeux.melanger();
                } else if (e.getSource()== undo) {
                    // enpile holds, newest first, the tile that became the hole at each move, so
                    // element 0 is the current hole and element 1 is where the hole was one move
                    // earlier. Example: the hole starts at A, then the player clicks B and C,
                    // giving enpile [C, B]. Undo swaps the hole back to B, moves C to the front of
                    // depile and leaves enpile as [B].
                    if( view.bJeux.nbMove > 1) {
                        MonCadre mc = (MonCadre)( view.bJeux.enpile.elementAt(1));
                        view.bJeux.depile.add(0, view.bJeux.enpile.elementAt(0));
                        view.bJeux.metAuTrou(mc);
                        view.bJeux.nbMove--;
                        view.bJeux.nbRedo++;
                        view.movePanel.update(view.bJeux.nbMove);
                        view.bJeux.enpile.removeElementAt(0);
                        view.bJeux.afficheVectorCadre(view.bJeux.enpile, "enpile");
                        view.bJeux.afficheVectorCadre(view.bJeux.depile, "depile");
                    } else if(  view.bJeux.nbMove == 1) {
                        view.bJeux.metAuTrou(view.bJeux.trouDebut);
                        view.bJeux.nbMove--;
                        view.bJeux.nbRedo++;
                        view.movePanel.update(view.bJeux.nbMove);
                        view.bJeux.depile.add(0, view.bJeux.enpile.elementAt(0));
                        view.bJeux.enpile.removeAllElements();
                        System.out.println("enpile: vide");
                        view.bJeux.afficheVectorCadre(view.bJeux.depile, "depile");
                    }   
                } else if (e.getSource()==redo) {
                    // nbRedo follows the number of undone moves. Before moving, trou is set
                    // explicitly to the current hole: the top of enpile, or trouDebut when no
                    // moves remain. Redo then pushes the front of depile back onto enpile and
                    // moves the hole there. In the example, the first redo moves the hole from A
                    // to B.
                    if(view.bJeux.nbRedo >= 1) {
                        MonCadre mc = (MonCadre)view.bJeux.depile.elementAt(0);
                        if(view.bJeux.enpile.isEmpty()) {
                            view.bJeux.trou = view.bJeux.trouDebut;
                        } else {
                            view.bJeux.trou = (MonCadre)view.bJeux.enpile.elementAt(0);
                        }
                        view.bJeux.enpile.add(0, mc);
                        view.bJeux.metAuTrou(mc);
                        view.bJeux.nbMove++;
                        view.bJeux.nbRedo--;
                        view.movePanel.update(view.bJeux.nbMove);
                        view.bJeux.depile.removeElementAt(0);
                        view.bJeux.afficheVectorCadre(view.bJeux.enpile, "enpile");
                        view.bJeux.afficheVectorCadre(view.bJeux.depile, "depile");
                    }    
                } else if (e.getSource() == view.bPause) {
                    // The first press pauses: clearing commence makes Matrix ignore tile clicks,
                    // and the timer stops. The next press resumes. A loaded game sets dejaAppui to
                    // true, so its first press takes the resume branch and starts play.
                    if(!view.dejaAppui) {
                        view.info.setText("* Pause! *");
                        view.bJeux.commence = false;
                        view.dejaAppui = true;
                        view.timer.stop();
                        view.bPause.setText("Reprend");
                    } else {
                        view.info.setText("* Recommencer! *");
                        view.bPause.setText(" Pause ");
                        view.bJeux.commence = true;
                        view.dejaAppui = false;
                        view.timer.restart();
                    }
                }
            }
        }

        // ===================== Menu Option =====================
        static class MenuOption extends JMenu implements ActionListener, ItemListener {
            JMenuItem changeColor;
            JMenuItem changeImage;
            JCheckBoxMenuItem applyImage;
            JMenu changeSize;
            private final View view;


            public MenuOption(View view,String s) {
                super(s);
                this.view = view;
                changeColor = new JMenuItem("Changer de Couleur", view.createImageIcon("icon/color.gif"));
                changeColor.addActionListener(this);
                changeImage = new ImageSelectMenu(view, "Choisir une image", view.createImageIcon("icon/image.gif"));
                applyImage = new JCheckBoxMenuItem( "Appliquer l'image");
                applyImage.setSelected(true);
                applyImage.addItemListener(this);
                JRadioButtonMenuItem ct;
                changeSize = new JMenu("Taille");
                // The size items share a ButtonGroup, so only one stays selected. 3 is preselected
                // to match the initial taille, and the loop adds 4 through 10.
                ButtonGroup group = new ButtonGroup();
                ct = new ChoixTaille(view, 3);
                ct.setSelected(true);
                group.add(ct);
                changeSize.add(ct);
                for (int i = 4; i < 11; i++)
                {
                    ct = new ChoixTaille(view, i);
                    group.add(ct);
                    changeSize.add(ct);
                }
                add(changeSize);
                add(changeColor);
                add(changeImage);
                add(applyImage);
            }

            /**
             * Redraws every tile with its own content and image under the current imgApplique. The
             * loops use view.taille, which BoutonJeux keeps equal to the board side, so every cell
             * of tab is covered.
             */
            public void updateCadre() {
                for (int x = 0; x < view.taille; x++) {
                    for (int y = 0; y < view.taille; y++) {
                        int cont = view.bJeux.tab[x][y].contenu;
                        ImageIcon img = view.bJeux.tab[x][y].image;
                        view.bJeux.tab[x][y].setImageIcon(cont, img, view.imgApplique);
                    }
                }
            }
            /**
             * Only changeColor registers this listener; the image item handles its own clicks and
             * the checkbox goes through itemStateChanged. The timer stops while the colour window
             * is open, and ColorChooser restarts it on OK or Cancel when a game is running.
             */
            public void actionPerformed(ActionEvent e) {
                new ColorChooser(view, "Color Chooser");

                view.timer.stop();
            }
            public void itemStateChanged(ItemEvent e)
            {
                // The checkbox state is copied into imgApplique and the whole grid is redrawn to
                // match.
                if(e.getStateChange()== ItemEvent.DESELECTED) {
                    view.imgApplique = false;
                    updateCadre();
                } else {
                    view.imgApplique = true;
                    updateCadre();
                }
            }
        }

        // ===== ChoixTaille utilise dans MenuOption====
        static class ChoixTaille extends JRadioButtonMenuItem implements ActionListener {
            public int size;
            private final View view;

            public ChoixTaille(View view, int size) {
                super( Integer.toString(size) + " x " + Integer.toString(size));
                this.view = view;
                this.size = size;
                this.addActionListener(this);
            }
            public void actionPerformed(ActionEvent e)
            {
                // Selecting a size discards the current game: the new board is ordered, unshuffled
                // and not started, and the timer is stopped. BoutonJeux's constructor already sets
                // view.taille, so the assignment at the end repeats that value.
                view.fieldPanel.removeAll();
                view.movePanel.removeAll();
                view.bJeux = view.new BoutonJeux(size, null, null, 1);
                view.timer.stop();
                view.info.setText("* Bienvenu au Jeux de TAQUIN *");
                view.taille = size;
            }
        }

        // ===== Menu Jeux ====
        static class MenuJeux extends JMenu implements ActionListener {
            JMenuItem bHighScore, bRestart, bQuit;
            private final View view;

            public MenuJeux(View view,String s) {
                super(s);
                this.view = view;
                bHighScore = new JMenuItem("High Score", view.createImageIcon("icon/score.gif"));
                bHighScore.addActionListener(this);
                bRestart = new JMenuItem("Refaire cette Partie",  view.createImageIcon("icon/taquin.gif"));
                bRestart.addActionListener(this);
                bQuit = new JMenuItem("Quitter le jeux", view.createImageIcon("icon/shut.gif"));
                bQuit.addActionListener(this);
                add(bHighScore);
                add(bRestart);
                addSeparator();
                add(bQuit);
            }
            public void actionPerformed(ActionEvent e) {
                // Shows the best score of this run in the info label.
                if (e.getSource()== bHighScore) {
                    view.info.setText( "High Score : " + view.highScore );
                } else if (e.getSource()== bRestart) {
                    // Rebuilds an ordered, unshuffled board of the current size and stops the
                    // timer. Play resumes only after START, which shuffles again.
                    view.fieldPanel.removeAll();
                    view.movePanel.removeAll();
                    view.bJeux = view.new BoutonJeux(view.taille, null, null, 1);
                    view.info.setText("* Refaire la partie! *");
                    view.timer.stop();
                } else if (e.getSource()== bQuit) { 
                    System.exit(0); 
                }
            }
        }

        // ============= InfoPerso ==============
        static class InfoPerso extends JMenuItem implements ActionListener {
            /**
             * Width and height of the credits window, which is centred on the screen with the same
             * arithmetic as the main window.
             */
            int w, h;
            private final View view;

            public InfoPerso(View view,String s) {
                super(s);
                this.view = view;
                w = 280;
                h = 150;
                addActionListener(this);
            } 
            public void actionPerformed(ActionEvent e)
            {
                // The three strings become the lines of a ScoreFrame, the same window class the
                // win screen uses.
                String s1 = "MonTaquin2004 cree par"; 
                String s2 = "DUPONT Jean";
                String s3 = "MARTIN Paul";
                JFrame sf = new ScoreFrame(s1, s2, s3);
                sf.setSize(new Dimension(w, h));
                sf.setLocation((view.wEcran - w) / 2, (view.hEcran - h) / 2);
                sf.setVisible(true);
            }
        }


        // =============== ImageSelectMenu pour charger une image======================
        static class ImageSelectMenu extends JMenuItem implements ActionListener {
            /**
             * The chooser is created once, so each opening starts in the folder last used. Its
             * filter is a MyFilter described as "Image File".
             */
            JFileChooser fc;
            private final View view;

            public ImageSelectMenu(View view,String s, ImageIcon ico) {
                super(s, ico);
                this.view = view;
                fc = new JFileChooser();
                addActionListener(this);
                MyFilter imgFilter = new MyFilter();
                imgFilter.setDescription("Image File"); 
                fc.setFileFilter(imgFilter);
            }
            public void actionPerformed(ActionEvent e) {
                // The timer stops before the dialog opens and is restarted only when the dialog is
                // cancelled. After an image is chosen the new board is not running, so the timer
                // stays stopped.
                view.timer.stop();
                int returnVal = fc.showOpenDialog(null);
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    System.out.println("Vous avez choisi l'image: " + file.getPath());
                    try {
                        // The window is resized to the new image before the board is rebuilt, and
                        // the new board's tiles are cut from this image by cutImage.
                        view.myImgIco = new ImageIcon(file.getPath());
                        view.resizeView();
                        view.fieldPanel.removeAll();
                        view.movePanel.removeAll();
                        view.bJeux = view.new BoutonJeux(view.taille, null, null, 1);
                        view.info.setText("* Taquin avec l'image *");
                    } catch(Exception excep) { System.out.println("Erreur de ImageSelect"); }

                } else {
                    System.out.println("ImageSelect annulee");
                    view.timer.restart();
                }
            }
        }

        // ============== SaveMenu =======================
        static class SaveMenu extends JMenu implements ActionListener
        {
            /**
             * The save and load items share one file chooser, so both start in the last folder
             * used.
             */
            JMenuItem charge, sauvegarde;
            JFileChooser fc;
            private final View view;

            public SaveMenu(View view,String s)
            {
                super(s);
                this.view = view;
                fc = new JFileChooser();
                charge = new JMenuItem("Recharger une partie", view.createImageIcon("icon/open.gif"));
                charge.addActionListener(this);
                sauvegarde = new JMenuItem("Sauvegarder cette partie", view.createImageIcon("icon/save.gif"));
                sauvegarde.addActionListener(this);
                add(charge);
                add(sauvegarde);
            }
            public void actionPerformed(ActionEvent e)
            {
                // The timer stops for either dialog. Each path restarts it afterwards, except a
                // successful load, which waits for the pause button.
                view.timer.stop();
                if (e.getSource()== charge)
                {
                    int returnVal = fc.showOpenDialog(null);
                    if(returnVal == JFileChooser.APPROVE_OPTION)
                    {
                        File file = fc.getSelectedFile();
                        System.out.println("Vous avez choisi le fichier: " + file.getName());
                        try (FileInputStream f = new FileInputStream(file))
                        {
                            // The check reads the file separately from the stream opened above and
                            // throws before any decoding if an element or attribute is not in
                            // PERMIS. The catch below then reports an opening error and restarts
                            // the timer only if the old game was running.
                            verifieSauvegarde(file);
                            BufferedInputStream bf = new BufferedInputStream(f);
                            XMLDecoder decodeur = new XMLDecoder(bf);
                            // The objects must be read in the order the save branch writes them:
                            // the board matrix, then {time in tenths of a second, move count, redo
                            // count}, then the contents of the move stack followed by trouDebut's
                            // content.
                            int[][] matrice = (int[][])decodeur.readObject();
                            int[] infoJeux = (int[])decodeur.readObject();
                            int[] tablePile = (int[])decodeur.readObject();

                            // A loaded board is built without image pieces, since Matrix's int[][]
                            // constructor passes null images, so image display is switched off.
                            // The size argument 100 is ignored for option 2; the side comes from
                            // the matrix length.
                            view.imgApplique = false;
                            view.bJeux = view.new BoutonJeux(100, matrice, tablePile, 2);
                            view.comptPanel.nb = infoJeux[0];
                            view.movePanel.update(infoJeux[1]);
                            view.bJeux.nbMove = infoJeux[1];
                            view.bJeux.nbRedo = infoJeux[2];
                            // The game is loaded paused: commence is false on the new board, and
                            // the pause button already reads "Reprend", so one press resumes play.
                            view.dejaAppui = true;
                            view.bPause.setText("Reprend");
                            view.info.setText("Cliquez sur le bouton <Reprendre> pour commencer");
                            decodeur.close();
                        } catch(Exception excep) {
                            System.out.println("Erreur d'Ouverture");
                            if(view.bJeux.commence) { view.timer.restart(); }
                        }
                    } else { 
                        System.out.println("Ouverture annulee");
                        view.timer.restart(); 
                    }
                } else if ( e.getSource()== sauvegarde)
                {
                    int returnVal = fc.showSaveDialog(null);
                    if(returnVal==JFileChooser.APPROVE_OPTION)
                    {
                        File file = fc.getSelectedFile();
                        System.out.println("Vous avez enregistre sur le fichier: " + file.getName());
                        // Holds the time counter in tenths of a second, the displayed move count
                        // and the redo count. The load branch reads back the same three positions.
                        int[] infoJeux = new int[3];
                        infoJeux[0] = view.comptPanel.nb;
                        infoJeux[1] = view.movePanel.nb;
                        infoJeux[2] = view.bJeux.nbRedo;
                        // Try-with-resources closes the encoder, and the encoder's close flushes
                        // and writes out the XML document.
                        try (XMLEncoder encodeur = new XMLEncoder( new BufferedOutputStream(new FileOutputStream(file))))
                        {
                            encodeur.writeObject(tableIntOfMonCadre(view.bJeux.tab));
                            encodeur.writeObject(infoJeux);
                            encodeur.writeObject(tableIntOfVector(view.bJeux.enpile));
                        } catch(Exception excep) { System.out.println("Erreur de Sauvegarde"); }
                    } else { System.out.println("Sauvegarde annulee"); }
                    view.timer.restart();
                }
            }

            // Une partie sauvee ne contient que des tableaux d'entiers : tout autre element ou
            // attribut (objet, methode, propriete...) est refuse avant que XMLDecoder ne le lise.
            static final List<String> PERMIS = Arrays.asList("java", "java version", "java class=java.beans.XMLDecoder",
                "array", "array class=[I", "array class=int", "array length", "void", "void index", "int");

            /**
             * Parses the whole file with a DOM parser before XMLDecoder sees it. Each element
             * passes only if its tag is listed and each of its attributes matches PERMIS by name
             * or by name=value. Example: <array class="[I" length="3"> passes through "array
             * class=[I" and "array length"; <object ...> fails at its tag, and <void method="...">
             * fails because "void method" is not listed.
             */
            public void verifieSauvegarde(File file) throws Exception {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // This parser feature rejects any document containing a DOCTYPE declaration, so no
                // entity or DTD declarations reach the check or the decoder. A parser that does
                // not support the feature throws here, and the load fails.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // The "*" wildcard returns every element in document order, including the root
                // java element.
                NodeList elements = dbf.newDocumentBuilder().parse(file).getElementsByTagName("*");
                for (int i = 0; i < elements.getLength(); i++) {
                    Element el = (Element)elements.item(i);
                    NamedNodeMap attributs = el.getAttributes();
                    boolean permis = PERMIS.contains(el.getTagName());
                    for (int j = 0; j < attributs.getLength(); j++) {
                        String nom = el.getTagName() + " " + attributs.item(j).getNodeName();
                        permis &= PERMIS.contains(nom) || PERMIS.contains(nom + "=" + attributs.item(j).getNodeValue());
                    }
                    if(!permis) { throw new Exception("Pas une partie sauvee : " + el.getTagName()); }
                }
            }

            /**
             * Copies the contenu of each stack entry, newest first, and appends trouDebut's
             * contenu as one extra last slot. Example: a stack whose entries hold 7 and 8, with
             * trouDebut holding 9, gives {7, 8, 9}. Matrix's int[][] constructor reads the last
             * slot back as trouDebut.
             */
            public int[] tableIntOfVector(Vector v) {
                int[] tabInt = new int[(v.size() +1)];
                for (int i = 0; i < v.size(); i++) {
                    tabInt[i] = ((MonCadre)v.elementAt(i)).contenu;
                }
                tabInt[v.size()] = view.bJeux.trouDebut.contenu;
                return tabInt;
            }

            /**
             * Writes the contenu of each cell into a taille x taille matrix, in the same x, y
             * order Matrix uses when it rebuilds the grid.
             */
            public int[][] tableIntOfMonCadre(MonCadre[][] tableCadre) {
                int[][] tableInt = new int[view.taille][view.taille];
                for(int x=0; x<view.taille; x++) {
                    for(int y=0; y<view.taille; y++) {
                        tableInt[x][y] = tableCadre[x][y].contenu;
                    }
                }
                return tableInt;
            }
        }

        // =================== Color Chooser =================
        public static class ColorChooser extends JFrame implements ChangeListener, ActionListener {
            /**
             * Separate window holding a JColorChooser that starts from the current tile colour.
             */
            protected JColorChooser tcc;
            public Color chosenColor;
            public JButton bOk, bCancel;
            private final View view;


            public ColorChooser(View view, String s) {
                super(s);
                this.view = view;
                setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                tcc = new JColorChooser(view.bColor);
                chosenColor = view.bColor;
                tcc.getSelectionModel().addChangeListener(this);
                tcc.setBorder(BorderFactory.createTitledBorder("Choisir la Couleur"));
                JPanel comfirmPanel = new JPanel();
                bOk = new JButton("OK");
                bCancel = new JButton("Cancel");
                bOk.addActionListener(this);
                bCancel.addActionListener(this);
                comfirmPanel.add(bOk);
                comfirmPanel.add(bCancel);
                JComponent contentPane = new JPanel(new BorderLayout());
                contentPane.setOpaque(true);
                contentPane.add(tcc, BorderLayout.CENTER);
                contentPane.add(comfirmPanel, BorderLayout.PAGE_END);
                setContentPane(contentPane);
                pack();
                setVisible(true);
            }

            /**
             * Keeps chosenColor in step with every change in the chooser, so OK applies the last
             * colour picked.
             */
            public void stateChanged(ChangeEvent e) {
                chosenColor = tcc.getColor();
            }

            public void actionPerformed(ActionEvent e) {
                // OK changes the colour only while image display is off. With images on, the
                // choice is dropped. Either button closes the window, and the timer restarts only
                // when a game is running.
                if(e.getSource()== bOk) {
                    if(!view.imgApplique) {
                        view.bColor = chosenColor;
                        view.info.setForeground(view.bColor) ;
                        view.bJeux.changeColorCadre(view.bColor);
                    }
                }
                setVisible(false);
                dispose();
                if(view.bJeux.commence) {

                    view.timer.restart();
                }
            }
        }

        /** Panel that shows a counter. */
        static class CompteurPanel extends JPanel {
            int taille, nb;
            private final View view;

            /**
             * taille is the font size and also the horizontal offset used when drawing.
             */
            CompteurPanel(View view, int nb, int taille) {
                this.view = view;
                this.nb = nb;
                this.taille = taille;
                setBackground(Color.white);
                Font font = new Font("Courier", Font.PLAIN, taille);
                setFont(font);
                setBorder(BorderFactory.createLineBorder(Color.black));
            }

            /** Draws the number. */
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The number's left edge is drawn at half the width minus taille, with its
                // baseline at half the height. Example: a 120-pixel-wide box with taille 12 draws
                // at x = 48.
                g.drawString(Long.toString(nb), getWidth()/2-taille, getHeight()/2);
            }

            /** Sets <code>nb</code> to <code>n</code> and refreshes the panel. */
            public void update(int n) {
                nb=n;
                repaint();
            }

            /** Adds 1 to <code>nb</code> and refreshes the panel. */
            public void update() {nb++; repaint();}
        }

        /**
         * State of one board. As an inner class it reads and writes View fields directly, such as
         * taille, bColor, fieldPanel, movePanel, imgApplique and dejaAppui. trou is the cell
         * currently holding the hole, and trouDebut is the hole's cell right after the last
         * shuffle, which is where undo ends.
         */
        class BoutonJeux {
            public MonCadre tab[][];
            public int nbMove = 0;
            public boolean termine = false;
            public boolean commence = false;
            public MonCadre trou, trouDebut;
            /**
             * enpile holds, newest first, the tile that became the hole at each move. depile holds
             * undone entries, newest first, for redo. A new move clears depile.
             */
            public Vector enpile = new Vector();
            public Vector depile = new Vector();
            public int nbRedo = 0;

            /**
             * MonCadre's static colour and size are set before any tile is built. Option 1 builds
             * an ordered board from image pieces cut at tailleJeux; any other option rebuilds a
             * saved board from maTable and tablePile and takes its size from maTable. The Matrix
             * object is not kept in a field: it stays reachable as the action listener of every
             * tile.
             */
            public BoutonJeux(int tailleJeux, int[][] maTable, int[] tablePile, int option) {
                enpile.clear();
                depile.clear();
                MonCadre.defautColor = bColor;
                if(option == 1) {
                    taille = tailleJeux;
                    MonCadre.taille = tailleJeux;
                    new Matrix(this.cutImage());
                } else {
                    taille = maTable.length;
                    MonCadre.taille = maTable.length;
                    new Matrix(maTable, tablePile);
                }
            }
            /**
             * Prints a label and the contenu of each entry, front to back, on one line of standard
             * output, as a trace of the undo and redo stacks.
             */
            public void afficheVectorCadre(Vector v, String s) {
                MonCadre c;
                System.out.print(s);
                for (int i = 0; i < v.size(); i++) {
                    c = (MonCadre)v.elementAt(i);
                    System.out.print(" " + c.contenu + " ");
                }
                System.out.println("");
            }

            /**
             * Sets the new static colour first, then redraws each tile so the ones that show a
             * colour pick it up.
             */
            public void changeColorCadre(Color c) {
                MonCadre.defautColor = c;
                for(int x=0; x<MonCadre.taille; x++) {
                    for(int y=0; y<MonCadre.taille; y++) {
                        int cont = tab[x][y].contenu;
                        ImageIcon img = tab[x][y].image;
                        tab[x][y].setImageIcon(cont, img, imgApplique);
                    }
                }
            } 

            /**
             * Swaps c with the hole through MonCadre.echanger, then records c as the new hole.
             * Callers decide adjacency: clicks and shuffles check estACote first, while undo and
             * redo pass cells taken from the history.
             */
            public void metAuTrou(MonCadre c) {
                MonCadre.echanger(c, trou, imgApplique);
                trou = c;
            }

            /**
             * Returns false at the first tile not in its place, and true only when every cell
             * passes aLaBonnePlace.
             */
            public boolean aGagne() {
                for(int x=0; x<MonCadre.taille; x++) {
                    for(int y=0; y<MonCadre.taille; y++) {
                        if(tab[x][y].aLaBonnePlace() == false){ return false;}
                    }
                }
                return true;
            }

            public void melanger() {
                // Performs taille² × 10 moves, for example 90 on a 3 x 3 board. Random cells are
                // drawn until one is next to the hole, and only those draws count.
                int nb = MonCadre.taille*MonCadre.taille*10;
                while(nb > 0) {
                    int x =(int)(Math.random()*MonCadre.taille);
                    int y =(int)(Math.random()*MonCadre.taille);
                    if(trou.estACote(tab[x][y])) {
                        metAuTrou(tab[x][y]);
                        nb--;
                    }
                }
                // Shuffling starts a new history: the hole's current cell becomes the undo end
                // point, and both stacks and the move count are reset.
                trouDebut = trou;
                enpile.clear();
                depile.clear();
                nbMove = 0;
                nbRedo = 0;
                movePanel.update(nbMove);
                // When the board is not running, the pause button is put into its resume state.
                // START overrides this right after calling melanger.
                if(commence == false) {
                    dejaAppui = true;
                    bPause.setText("Reprend");
                }
            }

            public int calculeScore(CompteurPanel cp) {
                int w = 250, h = 130;
                // Integer score = taille² × 1,000,000 ÷ (time in tenths of a second + moves).
                // Example: a 3 x 3 board solved in 45 s with 30 moves gives 9,000,000 ÷ 480 =
                // 18750. Larger boards score more, and slower games or games with more moves score
                // less.
                int score = taille * taille * 1000000 / (cp.nb + nbMove);
                String s1 = "You win! Votre score est : ";
                String s2 = Integer.toString(score); 
                String s3 = "";
                JFrame sf = new ScoreFrame(s1, s2, s3);
                sf.setSize(new Dimension(w, h));
                sf.setLocation((wEcran - w) / 2, (hEcran - h) / 2);
                sf.setVisible(true);
                if( score > highScore) { highScore = score; }
                return score;
            }
            /**
             * Splits myImgIco into taille × taille equal pieces using integer division, so
             * leftover pixels on the right and bottom are dropped. Example: a 400 x 300 image at
             * size 3 gives 133 x 100 pieces. Piece [i][j] is cropped at x = j·w, y = i·h, so the
             * first index is the row.
             */
            public ImageIcon[][] cutImage() {
                JFrame f = new JFrame();
                int hauteur = myImgIco.getIconHeight();
                int largeur = myImgIco.getIconWidth();
                int w = largeur/taille, h = hauteur/taille;
                ImageIcon partie[][] = new ImageIcon[taille][taille];
                for(int i=0; i<taille; i++)
                {
                    for(int j=0; j<taille; j++)
                    {
                        int a = j * w, b = i * h; 
                        ImageFilter filtre = new CropImageFilter(a, b, w, h);
                        // A throwaway JFrame serves only as the factory for the cropped images.
                        Image myImg = f.createImage(new FilteredImageSource(myImgIco.getImage().getSource(),filtre));
                        partie[i][j] = new ImageIcon(myImg);
                    }
                }
                return partie;
            }

            /**
             * Builds the grid of tile buttons into fieldPanel, with this object as every tile's
             * click listener.
             */
            class Matrix implements ActionListener {
                /**
                 * Tiles are numbered 1 to taille² row by row, so on a 3 x 3 board cell (1, 2) gets
                 * 6. Callers clear fieldPanel before building a new board. The panel is hidden
                 * while it fills and shown again at the end. The cell for which estLibre is true
                 * becomes both trou and trouDebut.
                 */
                public Matrix(ImageIcon[][] tableIco) {
                    MonCadre c;
                    movePanel.nb = 0;
                    fieldPanel.setVisible(false);
                    fieldPanel.setLayout(new GridLayout(taille, taille));
                    int contenu = 0;
                    tab = new MonCadre[taille][taille];
                    for(int x=0; x<taille; x++)
                    {
                        for(int y=0; y<taille; y++)
                        {
                            contenu++;
                            if(tableIco != null) {
                                c = new MonCadre(x, y, contenu, tableIco[x][y], taille, imgApplique);
                            } else {
                                c = new MonCadre(x, y, contenu, null, taille, imgApplique);
                            }
                            tab[x][y] = c;
                            c.addActionListener(this);
                            fieldPanel.add(c);
                            if(c.estLibre()) { trou = c; trouDebut = c; }
                        }
                    }
                    fieldPanel.setVisible(true);
                }

                /**
                 * Rebuilds a saved board: each cell takes its saved value and no image, and this
                 * constructor clears fieldPanel itself.
                 */
                public Matrix(int[][] maTable, int[] tablePile) {
                    MonCadre c;
                    int l = maTable.length;
                    int t = tablePile.length;
                    fieldPanel.removeAll();
                    fieldPanel.setVisible(false);
                    fieldPanel.setLayout(new GridLayout(l, l));
                    tab = new MonCadre[l][l];
                    for(int x=0; x<l; x++) {
                        for(int y=0; y<l; y++) {
                            int val = maTable[x][y];
                            c = new MonCadre(x, y, val, null, l, imgApplique);
                            tab[x][y] = c;
                            c.addActionListener(this);
                            fieldPanel.add(c);
                            if(c.estLibre()) { trou = c; }
                        }
                    }
                    // Each stack value except the last is matched against cell contents and
                    // appended, which keeps the saved newest-first order. The last value, written
                    // by tableIntOfVector, identifies trouDebut.
                    for (int i = 0; i < t; i++) { 
                        for(int x=0; x<l; x++) {
                            for(int y=0; y<l; y++) {
                                if(tablePile[i] == tab[x][y].contenu) {
                                    if(i==(t-1)) {
                                        trouDebut = tab[x][y];
                                    }else {
                                        enpile.add(tab[x][y]);}
                                }
                            }
                        }
                    }
                    fieldPanel.setVisible(true);
                }

                /**
                 * While a game runs, clicking a tile next to the hole moves it, pushes it onto
                 * enpile and counts the move. It also empties depile, because redo only follows
                 * undo. A winning move sets termine, which freezes the time counter, and shows the
                 * score. When no game is running, an ordered board prompts for START and any other
                 * board prompts to resume.
                 */
                public void actionPerformed(ActionEvent e) {
                    if(commence) {
                        MonCadre c = (MonCadre)e.getSource();
                        if( c.estACote(trou) ) {
                            System.out.println("enpile <- " + c.contenu);
                            metAuTrou(c);
                            enpile.add(0, c);
                            afficheVectorCadre(enpile, "enpile");
                            nbMove++;
                            movePanel.update(nbMove);
                            depile.clear();
                            nbRedo = 0;
                            if( aGagne()) {
                                termine = true;
                                commence = false;
                                int note = calculeScore(comptPanel);
                                info.setText(" You Win!! Votre score est : " + Integer.toString(note));
                            } else { info.setText(" Bon Courage! "); }
                        }
                    } else {
                        if( aGagne() ) {
                            info.setText("Cliquez sur le bouton <START>!"); }
                        else { info.setText("Cliquez sur le bouton <Reprendre>!"); }
                    }
                }
            }
        }
    }

    /** Defines a <code>MovePanel</code> that shows a number. */
    static class MovePanel extends JPanel {
        int taille, nb;
        private final MonTaquin taquin;

        /** Creates a <code>MovePanel</code> with initial number
	    <code>nb</code> and font size <code>taille</code>. */
        MovePanel(MonTaquin taquin, int nb, int taille) {
            this.taquin = taquin;
            this.nb = nb;
            this.taille = taille;
            setBackground(Color.white); 
            Font font = new Font("Courier", Font.PLAIN, taille);
            setFont(font);
            Border border = BorderFactory.createLineBorder(Color.black);
            setBorder(border);
        } 
        /** Draws the number. */
        public void paintComponent(Graphics g) { 
            super.paintComponent(g);  
            g.drawString(Long.toString(nb), getWidth()/2-taille,
            getHeight()/2);
        }
        // Meme chose que dans CompteurPanel.
        /** Sets <code>nb</code> to <code>n</code> and refreshes the panel. */
        public void update(int n) {nb=n; repaint();}
    }

    /** Defines a <code>CompteurPanel</code> that shows increasing numbers. */
    static class CompteurPanel extends JPanel { 
        int taille, nb;						
        private final MonTaquin taquin;					

        CompteurPanel(MonTaquin taquin, int nb, int taille) {
            this.taquin = taquin;
            this.nb = nb;
            this.taille = taille;
            setBackground(Color.white);
            Font font = new Font("Courier", Font.PLAIN, taille);
            setFont(font);
            Border border = BorderFactory.createLineBorder(Color.black);
            setBorder(border);
        } 

        /** Draws the number. */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Same drawing rule as the other counters: x is half the width minus the font size
            // taille, and the baseline is at half the height.
            g.drawString(Long.toString(nb), 
            getWidth()/2-taille, getHeight()/2);
        }

        /** Sets <code>nb</code> to <code>n</code> and refreshes the panel.
         */
        public void update(int n) {
            nb=n;
            repaint();				
            // L'appel de repaint() sur un composant met le component dans manque de peinture.
            // plus tard, le component peindra la son representant d'affichage avec la methode
            // paintComponent() definie en autre place.
        }
        /** Adds 1 to <code>nb</code> and refreshes the panel. */
        public void update() {nb++; repaint();}
    }
}
