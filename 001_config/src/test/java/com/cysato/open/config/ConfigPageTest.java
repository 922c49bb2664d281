/*
 * Starts the whole application on a random port with the config page under cfgPage, then drives
 * each page action by posting to it and reading the Result map. The permission bean reads the
 * static perm field, so a test can change rights between calls; cleanUp restores DELETE and
 * removes every page.% row from both tables. The tests cover the full add, list, edit, history,
 * revert and delete cycle, the error and 401 answers, and the servlet mapping used when the UI is
 * disabled.
 */
package com.cysato.open.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.cysato.open.config.UiViewPermission.PermTypeEnum;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "cysato.config.ui.url-prefix=cfgPage")
@Import(ConfigPageTest.Permission.class)
class ConfigPageTest {

    /**
     * Static so the bean built once reads the current value on every request; tests lower it
     * mid-run, and cleanUp sets it back.
     */
    static PermTypeEnum perm = PermTypeEnum.DELETE;

    static class Permission {
        @Bean
        UiViewPermission uiViewPermission() {
            // Reports a fixed user, which the page records as updateBy, and whatever perm holds at
            // the time of the call.
            return new UiViewPermission() {
                @Override
                public String getUserinfo() {
                    return "tester";
                }

                @Override
                public PermTypeEnum getPerm() {
                    return perm;
                }
            };
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @AfterEach
    void cleanUp() {
        perm = PermTypeEnum.DELETE;
        // Both tables are cleared of page.% keys so the next test's adds don't meet duplicates or
        // leftover history.
        jdbcTemplate.update("delete from t_env_config_history where `key` like 'page.%'");
        jdbcTemplate.update("delete from t_env_config where `key` like 'page.%'");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String action, Object body) {
        // The path is the url-prefix property followed by the action name; the answer is the
        // Result as a map of code, msg, data and perm.
        return rest.postForObject("/cfgPage/" + action, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    private <T> T data(String action, Object body) {
        // Fails the test unless code is 0, then hands back data cast to whatever type the caller
        // assigns it to.
        Map<String, Object> result = call(action, body);
        assertThat(result).containsEntry("code", 0);
        return (T) result.get("data");
    }

    @Test
    void pageAndItsActions() {
        assertThat(rest.getForObject("/cfgPage/", String.class)).contains("listConfig", "revertConfig");
        // The answer follows the static perm, still DELETE at this point.
        assertThat(data("getPerm", null).toString()).isEqualTo("DELETE");

        data("addConfig", Map.of("key", "page.a", "value", "1", "remark", "first"));
        data("addConfig", Map.of("key", "page.b", "value", "2", "remark", "second"));
        // Key page. matches both rows but remark sec matches only page.b, so the count is 1 and
        // the single row carries value 2.
        Map<String, Object> page = data("listConfig", Map.of("pageNum", 1, "key", "page.", "remark", "sec"));
        List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
        assertThat(page.get("count")).isEqualTo(1);
        assertThat(list).extracting(row -> row.get("value")).containsExactly("2");
        int id = (Integer) list.get(0).get("id");

        // Editing archives the current state first, which the history check below relies on.
        data("editConfig", Map.of("id", id, "key", "page.b", "value", "3", "remark", "edited"));
        Map<String, Object> loaded = data("loadConfig?id=" + id, null);
        // The one edit makes editNum 2, and updateBy comes from getUserinfo of the test bean.
        assertThat(loaded).containsEntry("value", "3").containsEntry("editNum", 2).containsEntry("updateBy", "tester");
        List<Map<String, Object>> history = data("listHistoryConfig?id=" + id, null);
        // History holds exactly one row, the state before the edit, with value 2.
        assertThat(history).singleElement().satisfies(row -> assertThat(row).containsEntry("value", "2"));

        // The history row's id selects which earlier state to restore.
        data("revertConfig?configId=" + id + "&historyId=" + history.get(0).get("id"), null);
        // Reverting brings back both value and remark and counts as another edit, so editNum
        // reaches 3.
        assertThat((Map<String, Object>) data("loadConfig?id=" + id, null))
                .containsEntry("value", "2").containsEntry("remark", "second").containsEntry("editNum", 3);

        // sorted by edit_num descending, then ascending
        page = data("listConfig", Map.of("pageNum", 1, "key", "page.", "editNumSortMode", 2));
        // page.b has been edited twice and page.a not at all, so mode 2 lists page.b first.
        assertThat((List<Map<String, Object>>) page.get("list")).extracting(row -> row.get("key")).containsExactly("page.b", "page.a");
        // Ascending order is page.a then page.b; page 2 of size 1 skips page.a, while count still
        // covers both matches.
        page = data("listConfig", Map.of("pageNum", 2, "pageSize", 1, "key", "page.", "editNumSortMode", 1));
        assertThat((List<Map<String, Object>>) page.get("list")).extracting(row -> row.get("key")).containsExactly("page.b");
        assertThat(page.get("count")).isEqualTo(2);

        // Deleting the config also removes its history rows, checked directly in the table.
        data("deleteConfig?id=" + id, null);
        assertThat((Object) data("loadConfig?id=" + id, null)).isNull();
        assertThat(jdbcTemplate.queryForObject("select count(*) from t_env_config_history where config_id = ?", Integer.class, id))
                .isZero();
    }

    @Test
    void failuresComeBackAsMessages() {
        // An empty remark is accepted.
        data("addConfig", Map.of("key", "page.dup", "value", "1", "remark", ""));
        // A second add with the same key fails with code 500 and the message rather than an HTTP
        // error.
        assertThat(call("addConfig", Map.of("key", "page.dup", "value", "2", "remark", "")))
                .containsEntry("code", 500).containsEntry("msg", "key 已经存在");
        // Id 0 matches no row, so deletion is refused with its own message.
        assertThat(call("deleteConfig?id=0", null)).containsEntry("code", 500).containsEntry("msg", "删除的配置不存在");
        // Unknown config and history ids also come back as code 500.
        assertThat(call("revertConfig?configId=0&historyId=0", null)).containsEntry("code", 500);

        perm = PermTypeEnum.EDIT;
        // EDIT lacks the right to delete: code 401, and the Result names the current permission.
        assertThat(call("deleteConfig?id=0", null)).containsEntry("code", 401).containsEntry("perm", "EDIT");
        perm = PermTypeEnum.SELECT;
        // SELECT may list but not add.
        assertThat(call("addConfig", Map.of("key", "page.x", "value", "1", "remark", ""))).containsEntry("code", 401);
        assertThat(call("listConfig", Map.of("pageNum", 1))).containsEntry("code", 0);
        perm = PermTypeEnum.NO_PERM;
        // NO_PERM is refused even for listing.
        assertThat(call("listConfig", Map.of("pageNum", 1))).containsEntry("code", 401);

        // A file name that isn't a page resource under the prefix gives a plain 404.
        assertThat(rest.getForEntity("/cfgPage/missing.html", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void disablePropertyHidesThePrefix() {
        // A separate web context built from the auto-configurations alone, pointing at the local
        // MariaDB test database, so the disable switch is read fresh.
        WebApplicationContextRunner runner = new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class, RedisAutoConfiguration.class,
                        ConfigAutoConfig.class))
                .withUserConfiguration(Permission.class)
                .withPropertyValues("spring.datasource.url=jdbc:mariadb://localhost:3306/cysato_test",
                        "spring.datasource.username=cysato", "spring.datasource.password=cysato");
        // A system property rather than a context property, so it is set before run and cleared in
        // finally to keep it out of other tests.
        System.setProperty(ConfigUiViewAutoConfigure.DISABLE_UI, "true");
        try {
            // With the UI disabled the servlet is mapped under a 32-character hex path segment
            // instead of a readable prefix.
            runner.run(context -> assertThat(context.getBean(ServletRegistrationBean.class).getUrlMappings())
                    .singleElement().asString().doesNotContain("envConfig").matches("/[0-9a-f]{32}/\\*"));
        } finally {
            System.clearProperty(ConfigUiViewAutoConfigure.DISABLE_UI);
        }
    }
}
