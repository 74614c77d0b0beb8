/*
 * Drives the Kapita sketch the way a player would, by posting mouse clicks to it and then checking
 * the colours of chosen screen pixels against reference images. Each test starts a fresh sketch,
 * waits a few frames, and reads the board to find where each job button and each head sits. Clicks
 * always go through clic, which waits for new frames, so screen reads happen after the sketch has
 * reacted. The sketch object is the shared lock, so reads and resets never happen in the middle of
 * a frame.
 */
package com.zalnebex.missionh.kapita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

//joue comme un joueur : des clics, puis les couleurs lues à l'écran (2560×1600, images de remplacement)
public class KapitaTest {

  //exit() garde la JVM, et l'écran se lit entre deux images
  static class Jeu extends Kapita {
    /**
     * Left empty so that exit() only records the request and the JVM keeps running the other
     * tests.
     */
    public void exitActual() {
    }

    /**
     * Synchronized on the sketch so that ecran and reinit wait for a whole frame to finish
     * drawing.
     */
    public synchronized void handleDraw() {
      super.handleDraw();
    }

    synchronized int ecran(int x, int y) {
      return get(x, y);
    }
  }

  //points lus ou cliqués, en pixels bruts
  static final int BOUTON_X = 280;
  /**
   * Candidate rows for the job buttons, all at x = BOUTON_X; lirePlateau decides which job sits on
   * which row.
   */
  static final int[] BOUTONS_Y = {335, 515, 695, 875, 1055};
  /**
   * Candidate head slots in the box; lirePlateau matches each one to a head image.
   */
  static final int[][] CASES = {{1730, 350}, {1380, 350}, {1730, 750}, {1380, 750}, {1730, 1150}, {1380, 1150}};
  static final int[] ETIQUETTE = {720, 150};
  static final int[] TENUE = {760, 800};
  static final int[] TETE = {920, 300};
  static final int[] VALIDER = {870, 1260};
  static final int[] RETOUR = {180, 1360};
  static final int[] MENU = {1460, 1330};
  static final int[] MSG_OK = {350, 75};
  static final int[] MSG_ERREUR = {1500, 180};
  static final int[] FIN = {600, 200};

  private Jeu __jeu;
  /**
   * Cache of the top-left pixel of each image, keyed by file name, so each image is loaded only
   * once.
   */
  private Map<String, Integer> __couleurs = new HashMap<String, Integer>();
  //bouton de chaque métier et case de chaque tête, lus au départ
  private int[][] __boutons = new int[5][];
  private int[][] __cases = new int[6][];

  @Before
  public void demarre() throws InterruptedException {
    __jeu = new Jeu();
    PApplet.runSketch(new String[] { "Kapita" }, __jeu);
    // The board is only read once the sketch has drawn a few frames.
    attendre();
    lirePlateau();
  }

  @After
  public void arrete() {
    __jeu.exit();
    // Hides the window, because exitActual no longer closes it.
    __jeu.getSurface().setVisible(false);
  }

  private void attendre() throws InterruptedException {
    // Waits for three new frames, or for an exit request. The test fails if that takes more than
    // 20 seconds.
    int fin = __jeu.frameCount + 3;
    long limite = System.currentTimeMillis() + 20000;
    while (__jeu.frameCount < fin && !__jeu.exitCalled()) {
      assertTrue("le sketch ne dessine plus", System.currentTimeMillis() < limite);
      Thread.sleep(10);
    }
  }

  private void clic(int[] point) throws InterruptedException {
    for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE }) {
      // A press and then a release at the same point, with the left button and a click count of 1.
      __jeu.postEvent(new MouseEvent(null, 0, action, 0, point[0], point[1], PApplet.LEFT, 1));
    }
    attendre();
  }

  private void choisir(int metier) throws InterruptedException {
    clic(__boutons[metier]);
  }

  //valide la tête donnée sur le métier donné
  private void jouer(int metier, int tete) throws InterruptedException {
    choisir(metier);
    clic(__cases[tete]);
    clic(VALIDER);
  }

  private int couleur(String image) {
    // The reference colour of an image is its top-left pixel.
    return __couleurs.computeIfAbsent(image, nom -> __jeu.loadImage(nom).get(0, 0));
  }

  /**
   * Alpha-blends dessus over fond, one channel at a time, and returns an opaque colour. For
   * example, a red value of 255 at alpha 128 over black gives (255·128 + 0·127)/255 = 128.
   */
  static int melange(int fond, int dessus) {
    int alpha = dessus >>> 24;
    int resultat = 0xff000000;
    for (int decal = 0; decal < 24; decal += 8) {
      resultat |= (((dessus >> decal & 255) * alpha + (fond >> decal & 255) * (255 - alpha)) / 255) << decal;
    }
    return resultat;
  }

  private boolean vu(int[] point, int attendue) {
    int lue = __jeu.ecran(point[0], point[1]);
    for (int decal = 0; decal < 24; decal += 8) {
      // Each colour channel may differ by up to 4, and the alpha value is not compared.
      if (Math.abs((lue >> decal & 255) - (attendue >> decal & 255)) > 4) return false;
    }
    return true;
  }

  private void assertVu(int[] point, String image) {
    assertVu(point, couleur(image));
  }

  private void assertVu(int[] point, int attendue) {
    assertTrue(String.format("(%d, %d) : %06x au lieu de %06x", point[0], point[1],
      __jeu.ecran(point[0], point[1]) & 0xffffff, attendue & 0xffffff), vu(point, attendue));
  }

  //un bouton : son fond selon l'état, sous l'étiquette du métier, choisie (0) ou non (1)
  private int bouton(int etat, int metier, int choisi) {
    return melange(couleur("bouton_" + etat + ".png"), couleur("label_" + metier + "_" + choisi + ".png"));
  }

  private int etiquette(int metier) {
    return melange(couleur("background.png"), couleur("label_" + metier + "_0.png"));
  }

  //trouve les boutons inactifs non choisis et les têtes dans la boîte
  private void lirePlateau() {
    for (int metier = 0; metier < 5; metier++) {
      __boutons[metier] = null;
      for (int y : BOUTONS_Y) {
        // When several rows match the same job, the last one wins. The entry stays null when no
        // row shows that job's unlocked, unselected button.
        if (vu(new int[] { BOUTON_X, y }, bouton(1, metier, 1))) __boutons[metier] = new int[] { BOUTON_X, y };
      }
    }
    for (int tete = 0; tete < 6; tete++) {
      __cases[tete] = null;
      // A slot is kept only if it shows that head's image, so a head that has left the box leaves
      // a null entry.
      for (int[] place : CASES) if (vu(place, couleur("tete_" + tete + ".png"))) __cases[tete] = place;
    }
  }

  //aucune étiquette, cinq boutons libres, six têtes dans la boîte, silhouette nue
  private void assertPlateauNeuf() {
    lirePlateau();
    for (int[] bouton : __boutons) assertNotNull("bouton manquant ou verrouillé", bouton);
    for (int[] place : __cases) assertNotNull("tête hors de la boîte", place);
    assertVu(ETIQUETTE, "background.png");
    assertVu(TENUE, "silhouette.png");
    assertVu(TETE, "silhouette.png");
    assertVu(VALIDER, "background.png");
  }

  @Test
  public void demarrage() throws Exception {
    assertEquals(2560, __jeu.width);
    assertPlateauNeuf();
    assertVu(RETOUR, "bouton_retour.png");
    //le main de Kapita lance le jeu, qui tourne encore après cinq secondes
    Process jeu = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
      System.getProperty("java.class.path"), Kapita.class.getName()).inheritIO().start();
    boolean fini = jeu.waitFor(5, TimeUnit.SECONDS);
    jeu.destroy();
    // Waits for the destroyed process to end before the assertion.
    jeu.waitFor();
    // The test passes only if the process was still running when the five seconds ran out.
    assertFalse("le main n'a pas lancé le jeu", fini);
  }

  @Test
  public void choixDuMetier() throws InterruptedException {
    //avant tout métier, une tête cliquée reste dans la boîte
    clic(__cases[2]);
    assertVu(__cases[2], "tete_2.png");
    assertVu(TETE, "silhouette.png");
    choisir(3);
    assertVu(ETIQUETTE, etiquette(3));
    assertVu(TENUE, "tenue_3.png");
    // A selected job's button uses the selected variant of its label (0), over the same background
    // state (1).
    assertVu(__boutons[3], bouton(1, 3, 0));
    clic(__cases[2]);
    assertVu(TETE, "tete_2.png");
  }

  @Test
  public void poseDesTetes() throws InterruptedException {
    choisir(0);
    //sans tête, Valider n'est ni montré ni actif
    clic(VALIDER);
    assertVu(VALIDER, "background.png");
    assertVu(__boutons[0], bouton(1, 0, 0));
    clic(__cases[1]);
    assertVu(TETE, "tete_1.png");
    // The head's empty slot now shows the frame image.
    assertVu(__cases[1], "cadre.png");
    assertVu(VALIDER, "bouton_valider.png");
    //une deuxième tête prend la place, la première retourne dans sa case
    clic(__cases[4]);
    assertVu(TETE, "tete_4.png");
    assertVu(__cases[4], "cadre.png");
    assertVu(__cases[1], "tete_1.png");
  }

  @Test
  public void bonneTete() throws InterruptedException {
    jouer(1, 5);
    assertVu(MSG_OK, "msg_ok.png");
    // After validation, the button's background switches to state 4.
    assertVu(__boutons[1], bouton(4, 1, 0));
    //un bouton verrouillé ne répond plus
    clic(__boutons[1]);
    assertVu(MSG_OK, "msg_ok.png");
  }

  @Test
  public void mauvaiseTete() throws InterruptedException {
    jouer(2, 3);
    assertVu(MSG_ERREUR, "msg_erreur.png");
    int[] autres = {0, 1, 2, 4};
    // Checks the other four heads at x = 1250, 1390, 1530 and 1670, all at y = 350, in increasing
    // head order with head 3 left out.
    for (int i = 0; i < 4; i++) assertVu(new int[] { 1250 + 140 * i, 350 }, "tete_" + autres[i] + ".png");
    assertVu(__boutons[2], bouton(4, 2, 0));
  }

  @Test
  public void suiteApresUnMessage() throws InterruptedException {
    jouer(2, 3);
    //un autre métier fait partir le message et revenir la tête dans sa case
    choisir(4);
    // The error message has been replaced by the frame image at that point.
    assertVu(MSG_ERREUR, "cadre.png");
    assertVu(__cases[3], "tete_3.png");
    clic(__cases[5]);
    clic(VALIDER);
    assertVu(MSG_OK, "msg_ok.png");
    choisir(0);
    assertVu(MSG_OK, "background.png");
    assertVu(ETIQUETTE, etiquette(0));
    assertVu(__cases[5], "tete_5.png");
  }

  @Test
  public void finAuDernierMetier() throws InterruptedException {
    for (int metier = 0; metier < 5; metier++) {
      assertVu(FIN, "background.png");
      // Job n is validated with head n, and the end message must stay hidden until after the fifth
      // round.
      jouer(metier, metier);
    }
    assertVu(FIN, "msg_conclusion.png");
    assertVu(MENU, "bouton_menu.png");
    clic(MENU);
    assertTrue(__jeu.exitCalled());
  }

  @Test
  public void finALaTroisiemeBonneReponse() throws InterruptedException {
    for (int metier = 0; metier < 3; metier++) {
      assertVu(FIN, "background.png");
      // Head 5 is validated on three jobs in a row, and the end message is expected after the
      // third.
      jouer(metier, 5);
    }
    assertVu(FIN, "msg_conclusion.png");
  }

  @Test
  public void retourQuitte() throws InterruptedException {
    clic(RETOUR);
    assertTrue(__jeu.exitCalled());
  }

  @Test
  public void reinitRepartDeZero() throws InterruptedException {
    jouer(0, 5);
    choisir(1);
    clic(__cases[2]);
    // Holding the sketch's lock keeps reinit from running in the middle of a frame.
    synchronized (__jeu) {
      __jeu.reinit();
    }
    // The reset state is only visible after new frames have been drawn, so the test waits before
    // checking the board.
    attendre();
    assertPlateauNeuf();
  }
}
