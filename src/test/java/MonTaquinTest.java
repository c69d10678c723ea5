/*
 * Drives the taquin window through JUnit: each test builds a new MonTaquin, finds its visible View
 * among the open frames, and reaches the south action panel and the first three menus by position.
 * It then clicks buttons and checks the board, counters, info text and timer. After each test the
 * timer is stopped and every frame is disposed, so the next lookup finds only the new window.
 * Helpers copy the board as numbers, pick a tile beside the hole, and approve a modal file chooser
 * from a second thread.
 */
import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Un test par job de ../shared/JOBS.md, sur la fenetre que MonTaquin ouvre. */
public class MonTaquinTest
{ MonTaquin.View view;
  MonTaquin.View.ActionPanel actions;
  MonTaquin.View.MenuJeux jeux;
  MonTaquin.View.MenuOption option;
  MonTaquin.View.SaveMenu sauvegarde;

  @Before public void ouvre()
  { new MonTaquin();
    // The constructor's result is not kept: the window is found by scanning the open frames, and a
    // null here makes every later step throw.
    view=fenetreOuverte(MonTaquin.View.class);
    // These casts assume the action panel is the BorderLayout south child and the menus sit at
    // positions 0, 1 and 2; a reordering throws ClassCastException here.
    actions=(MonTaquin.View.ActionPanel)((BorderLayout)view.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
    jeux=(MonTaquin.View.MenuJeux)view.getJMenuBar().getMenu(0);
    option=(MonTaquin.View.MenuOption)view.getJMenuBar().getMenu(1);
    sauvegarde=(MonTaquin.View.SaveMenu)view.getJMenuBar().getMenu(2);
  }

  @After public void ferme()
  { view.timer.stop();
    // Disposing makes the frames invisible, so fenetreOuverte in the next test cannot return a
    // window left over from this one.
    for(Frame f : Frame.getFrames()) f.dispose();
  }

  int[][] plateau()
  { MonCadre[][] tab=view.bJeux.tab;
    // The board is taken as square, using tab.length for both sides; copying contenu gives a
    // snapshot that later moves cannot change.
    int[][] t=new int[tab.length][tab.length];
    for(int x=0; x<tab.length; x++)
      for(int y=0; y<tab.length; y++) t[x][y]=tab[x][y].contenu;
    return t;
  }

  /**
   * Rows are scanned in order and the first tile beside the hole is returned, skipping sauf by
   * identity. Passing trouDebut excludes the tile that just moved.
   */
  MonCadre voisinDuTrou(MonCadre sauf)
  { for(MonCadre[] ligne : view.bJeux.tab)
      for(MonCadre c : ligne)
        if(c.estACote(view.bJeux.trou) && c!=sauf) return c;
    // Returns null when no other tile touches the hole; callers then fail with
    // NullPointerException.
    return null;
  }

  <T extends Frame> T fenetreOuverte(Class<T> classe)
  { for(Frame f : Frame.getFrames())
      if(classe.isInstance(f) && f.isVisible()) return classe.cast(f);
    // Returns null when no frame of that class is visible, which job04 and job17 use to check
    // whether ScoreFrame is open.
    return null;
  }

  // Pause puis Reprend: la partie commence sans melanger le plateau en ordre.
  void joueSansMelanger()
  { view.bPause.doClick(); view.bPause.doClick();}

  // Le choix de fichier est modal: un second fil attend qu'il s'affiche et valide f.
  void choisit(JFileChooser fc, File f, Runnable menu) throws Exception
  { Thread t=new Thread(() -> {
      try
      { while(!fc.isShowing()) Thread.sleep(20);
        SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection();});
      } catch(Exception e) { throw new RuntimeException(e);}
    });
    t.start();
    // Blocks until the chooser closes, because it is modal.
    menu.run();
    // Waits at most five seconds; an exception in the helper thread ends only that thread and does
    // not fail the test by itself.
    t.join(5000);
  }

  @Test public void job01_depart()
  { assertEquals("MonTaquin2004",view.getTitle());
    assertTrue(view.info.getText().startsWith("Bienvenu!!"));
    // The start board is solved: 1 to 9 row by row, with tile 9 at [2][2] acting as the hidden
    // hole.
    assertArrayEquals(new int[][]{{1,2,3},{4,5,6},{7,8,9}},plateau());
    assertTrue(view.bJeux.tab[2][2].estLibre());
    assertFalse(view.bJeux.tab[2][2].isVisible());
    assertEquals(0,view.comptPanel.nb);
    assertEquals(0,view.movePanel.nb);
  }

  @Test public void job02_start() throws Exception
  { actions.bstart.doClick();
    assertFalse(view.bJeux.aGagne());
    assertTrue(view.bJeux.commence);
    assertEquals("C'est partir!",view.info.getText());
    // Gives the timer time to raise comptPanel above zero.
    Thread.sleep(400);
    assertTrue(view.comptPanel.nb>0);
  }

  @Test public void job03_deplacement()
  { MonCadre[][] tab=view.bJeux.tab;
    tab[2][1].doClick();
    // Before START a click is refused, so tile 8 stays at [2][1].
    assertEquals("Cliquez sur le bouton <START>!",view.info.getText());
    assertEquals(8,tab[2][1].contenu);
    joueSansMelanger();
    tab[1][1].doClick(); // en diagonale
    tab[0][2].doClick(); // loin du trou
    // Diagonal and distant clicks are both refused, so no move is counted.
    assertEquals(0,view.bJeux.nbMove);
    tab[2][1].doClick();
    assertEquals(8,tab[2][2].contenu);
    assertSame(tab[2][1],view.bJeux.trou);
    assertEquals(1,view.movePanel.nb);
    assertEquals(" Bon Courage! ",view.info.getText());
  }

  @Test public void job04_08_gagne_et_highScore() throws Exception
  { joueSansMelanger();
    // From the solved board, 8 slides into the hole at [2][2]; clicking [2][2] slides it back, the
    // board is solved again and the game is won.
    view.bJeux.tab[2][1].doClick();
    view.bJeux.tab[2][2].doClick();
    assertTrue(view.info.getText().startsWith(" You Win!! Votre score est : "));
    assertTrue(view.bJeux.termine);
    assertTrue(view.highScore>0);
    ScoreFrame sf=fenetreOuverte(ScoreFrame.class);
    assertEquals("Information",sf.getTitle());
    int temps=view.comptPanel.nb;
    Thread.sleep(300);
    // The same count after 300 ms shows the timer stops on a win.
    assertEquals(temps,view.comptPanel.nb);
    sf.actionPerformed(null);
    assertNull(fenetreOuverte(ScoreFrame.class));
    jeux.bHighScore.doClick();
    assertEquals("High Score : "+view.highScore,view.info.getText());
  }

  @Test public void job05_undoRedo()
  { actions.bstart.doClick();
    int[][] debut=plateau();
    voisinDuTrou(null).doClick();
    int[][] un=plateau();
    // Board snapshots: debut, then un after one move, then deux after two moves. Two undos go back
    // to debut and two redos reach deux again, leaving nbRedo at 0.
    voisinDuTrou(view.bJeux.trouDebut).doClick(); // sans revenir sur le premier coup
    int[][] deux=plateau();
    actions.undo.doClick();
    assertArrayEquals(un,plateau());
    assertEquals(1,view.movePanel.nb);
    actions.undo.doClick();
    assertArrayEquals(debut,plateau());
    assertEquals(0,view.movePanel.nb);
    actions.redo.doClick();
    actions.redo.doClick();
    assertArrayEquals(deux,plateau());
    assertEquals(2,view.movePanel.nb);
    assertEquals(0,view.bJeux.nbRedo);
  }

  @Test public void job06_pause()
  { actions.bstart.doClick();
    view.bPause.doClick();
    assertEquals("* Pause! *",view.info.getText());
    assertFalse(view.timer.isRunning());
    int[][] avant=plateau();
    voisinDuTrou(null).doClick();
    assertArrayEquals(avant,plateau());
    assertEquals("Cliquez sur le bouton <Reprendre>!",view.info.getText());
    view.bPause.doClick();
    assertEquals("* Recommencer! *",view.info.getText());
    assertTrue(view.timer.isRunning());
    voisinDuTrou(null).doClick();
    assertEquals(1,view.bJeux.nbMove);
  }

  @Test public void job07_melanger()
  { actions.bmel.doClick();
    assertFalse(view.bJeux.aGagne());
    // After a shuffle the game waits in pause, so the button offers Reprend.
    assertEquals("Reprend",view.bPause.getText());
    view.bPause.doClick();
    assertTrue(view.bJeux.commence);
    // les coups d'avant le melange ne se defont plus
    voisinDuTrou(null).doClick();
    voisinDuTrou(view.bJeux.trouDebut).doClick();
    actions.bmel.doClick();
    int[][] melange=plateau();
    assertEquals(0,view.movePanel.nb);
    // Undo after a new shuffle leaves the board as shuffled, because the earlier history is
    // dropped.
    actions.undo.doClick();
    assertArrayEquals(melange,plateau());
  }

  @Test public void job09_refaire()
  { actions.bstart.doClick();
    jeux.bRestart.doClick();
    assertTrue(view.bJeux.aGagne());
    assertEquals(3,view.bJeux.tab.length);
    assertEquals("* Refaire la partie! *",view.info.getText());
    assertFalse(view.timer.isRunning());
  }

  @Test public void job11_taille()
  { ((JMenu)option.getMenuComponent(0)).getItem(1).doClick(); // 4 x 4
    assertEquals(4,view.taille);
    assertEquals(16,view.fieldPanel.getComponentCount());
    assertTrue(view.bJeux.aGagne());
    assertTrue(view.bJeux.tab[3][3].estLibre());
    assertEquals("* Bienvenu au Jeux de TAQUIN *",view.info.getText());
  }

  MonTaquin.View.ColorChooser choisitCouleur(Color c)
  { option.changeColor.doClick();
    MonTaquin.View.ColorChooser cc=fenetreOuverte(MonTaquin.View.ColorChooser.class);
    cc.tcc.setColor(c);
    return cc;
  }

  @Test public void job12_couleur()
  { option.applyImage.doClick();
    joueSansMelanger();
    view.bJeux.tab[2][1].doClick();
    choisitCouleur(Color.red).bOk.doClick();
    assertEquals(Color.red,view.bJeux.tab[0][0].getBackground());
    // The check reads [2][2], which holds tile 8 after the move, and expects the darker shade.
    assertEquals(Color.red.darker(),view.bJeux.tab[2][2].getBackground());
    assertEquals(Color.red,view.info.getForeground());
    // Cancel leaves the colour from the earlier OK in place.
    choisitCouleur(Color.green).bCancel.doClick();
    assertEquals(Color.red,view.bJeux.tab[0][0].getBackground());
  }

  @Test public void job13_image() throws Exception
  { File dossier=Files.createTempDirectory("taquin").toFile();
    // The uppercase extension is accepted because the filter lowercases the name before testing.
    File png=new File(dossier,"a.PNG");
    ImageIO.write(new BufferedImage(60,45,BufferedImage.TYPE_INT_RGB),"png",png);
    MonTaquin.View.ImageSelectMenu menu=(MonTaquin.View.ImageSelectMenu)option.changeImage;
    MyFilter filtre=(MyFilter)menu.fc.getFileFilter();
    assertEquals("Image File",filtre.getDescription());
    assertTrue(filtre.accept(dossier));
    assertTrue(filtre.accept(png));
    assertTrue(filtre.accept(new File("b.jpeg")));
    assertFalse(filtre.accept(new File("c.txt")));
    choisit(menu.fc,png,() -> menu.actionPerformed(null));
    assertEquals("* Taquin avec l'image *",view.info.getText());
    assertEquals(65,view.getWidth());
    assertEquals(185,view.getHeight());
    // A 60 x 45 image split over 3 columns gives icons 20 pixels wide.
    assertEquals(20,view.bJeux.tab[0][0].getIcon().getIconWidth());
  }

  @Test public void job14_appliquerImage()
  { option.applyImage.doClick();
    assertNull(view.bJeux.tab[0][1].getIcon());
    assertEquals("2",view.bJeux.tab[0][1].getText());
    option.applyImage.doClick();
    assertNotNull(view.bJeux.tab[0][1].getIcon());
    assertNull(view.bJeux.tab[0][1].getText());
  }

  @Test public void job15_16_sauvegardeEtRecharge() throws Exception
  { File fichier=File.createTempFile("partie",".xml");
    actions.bstart.doClick();
    voisinDuTrou(null).doClick();
    int[][] un=plateau();
    voisinDuTrou(view.bJeux.trouDebut).doClick(); // sans revenir sur le premier coup
    int[][] deux=plateau();
    view.bPause.doClick();
    // The game is paused before saving, so the saved time stays fixed while the file is written.
    Thread.sleep(200);
    int temps=view.comptPanel.nb;
    choisit(sauvegarde.fc,fichier,() -> sauvegarde.sauvegarde.doClick());
    view.bPause.doClick();
    // This move happens after the save and is lost when the file is reloaded.
    voisinDuTrou(null).doClick();
    choisit(sauvegarde.fc,fichier,() -> sauvegarde.charge.doClick());
    assertArrayEquals(deux,plateau());
    assertEquals(2,view.bJeux.nbMove);
    assertEquals(2,view.movePanel.nb);
    assertEquals(temps,view.comptPanel.nb);
    // A reloaded game waits in pause, and undo then works on the saved history, going back to un.
    assertEquals("Reprend",view.bPause.getText());
    view.bPause.doClick();
    actions.undo.doClick();
    assertArrayEquals(un,plateau());

    Object jeu=view.bJeux;
    // A file that is not a saved game keeps the same game object, the same board and a running
    // timer.
    Files.writeString(fichier.toPath(),"pas une partie");
    choisit(sauvegarde.fc,fichier,() -> sauvegarde.charge.doClick());
    assertSame(jeu,view.bJeux);
    assertArrayEquals(un,plateau());
    assertTrue(view.timer.isRunning());
  }

  @Test public void job17_aPropos()
  { ((JMenu)view.getJMenuBar().getMenu(3)).getItem(0).doClick();
    assertNotNull(fenetreOuverte(ScoreFrame.class));
  }
}
