package unnamed;

import org.junit.Test;

public class ExploreTest {
    void log(Game g, String what) { System.out.println(what + " -> scene " + g.scene()); }
    @Test
    public void explore() throws Exception {
        Game g = Game.atMainMenu(null);
        g.choose(10); log(g, "play");
        g.press(Game.FIRE); g.frames(10); log(g, "story");
        g.choose(47); g.frames(10); log(g, "new game");
        for (int i = 0; i < 40 && g.scene() != 35; i++) g.frames(10);
        log(g, "after save"); Shot.save(g, "page");
        for (int i = 0; i < 12 && g.scene() == 35; i++) { g.press(Game.LEFT_SOFT); g.frames(20); log(g, "page " + g.get("hoverIndex")); }
        for (int i = 0; i < 80 && g.scene() != 13; i++) g.frames(10);
        log(g, "level");
        Shot.save(g, "level0"); g.press(Game.RIGHT); g.frames(40); Shot.save(g, "level1"); g.frames(100); log(g, "played"); Shot.save(g, "level2");
        g.press(Game.RIGHT_SOFT); g.frames(10); log(g, "menu"); Shot.save(g, "menu3");
        g.press(Game.RIGHT_SOFT); g.frames(10); log(g, "rs");
    }
}
