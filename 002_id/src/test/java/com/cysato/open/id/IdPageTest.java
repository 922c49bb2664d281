/*
 * Starts the application with the id page under /idPage and drives it by posting JSON, checking
 * the Result map. The permission bean reads the static perm field, reset to EDIT after each test,
 * and every test instance uses its own random category. The tests cover listing with filters,
 * skipping a range ahead and how that shows in a running generator, refusals for bad input or
 * rights, and the extra /html/idConfig mapping turned on by markEnvMode.
 */
package com.cysato.open.id;

import static org.assertj.core.api.Assertions.assertThat;

import com.cysato.open.id.ui.IdResourceServlet;
import com.cysato.open.id.ui.IdUiViewPermission;
import com.cysato.open.id.ui.IdUiViewPermission.PermTypeEnum;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "cysato.id.ui.url-prefix=/idPage")
@Import(IdPageTest.Permission.class)
class IdPageTest {

    /**
     * Static so the bean built once sees each change; null stands for no permission at all.
     */
    static PermTypeEnum perm = PermTypeEnum.EDIT;

    static class Permission {
        @Bean
        IdUiViewPermission idUiViewPermission() {
            // The interface has a single method, so a lambda serves as the bean.
            return () -> perm;
        }
    }

    @Autowired
    private TestRestTemplate rest;

    /**
     * A random eight-character suffix keeps this test's t_id row apart from others.
     */
    private final String category = "page-" + UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void reset() {
        perm = PermTypeEnum.EDIT;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    private <T> T data(String action, Object body) {
        // Fails unless code is 0, then hands back data cast to the caller's type.
        Map<String, Object> result = call("/idPage/" + action, body);
        assertThat(result).containsEntry("code", 0);
        return (T) result.get("data");
    }

    @Test
    void pageListAndSkip() {
        assertThat(rest.getForObject("/idPage/", String.class)).contains("listIds", "skipNum");
        // The first next loads 1 through 3 and stores 4 as the next start, which the listing
        // shows.
        IdGenerate generate = IdUtil.createCategory(category);
        generate.next();

        Map<String, Object> page = data("listIds", Map.of("pageNum", 1, "category", category));
        assertThat(page.get("count")).isEqualTo(1);
        assertThat((List<Map<String, Object>>) page.get("list")).singleElement()
                .satisfies(row -> assertThat(row).containsEntry("category", category).containsEntry("num", 4));
        // No row has a remark matching none, so nothing is counted.
        page = data("listIds", Map.of("pageNum", 1, "category", category, "remark", "none"));
        assertThat(page.get("count")).isEqualTo(0);

        Map<String, Object> range = data("skipNum", Map.of("category", category, "skipNum", 100));
        // The skip moves the stored start from 4 by 100, to 104.
        assertThat(range).containsEntry("rangeStartNum", 4).containsEntry("rangeEndNum", 104);
        // the range loaded before the skip is used up, then the next load starts past the skipped one
        assertThat(generate.next()).isEqualTo(2);
        assertThat(generate.next()).isEqualTo(3);
        // After 2 and 3 the loaded range is used up, and the next load starts at rangeEndNum + 1 =
        // 105.
        assertThat(generate.next()).isEqualTo(105);
    }

    @Test
    void refusalsComeBackAsMessages() {
        IdUtil.createCategory(category).next();
        // Zero is refused; the count must be positive.
        assertThat(call("/idPage/skipNum", Map.of("category", category, "skipNum", 0)))
                .containsEntry("code", 500).containsEntry("msg", "跳过的区间数量必须大于 0");
        // 10001 is the first count refused.
        assertThat(call("/idPage/skipNum", Map.of("category", category, "skipNum", 10001)))
                .containsEntry("code", 500).containsEntry("msg", "跳过的区间不能大于 10000");
        // A blank category is refused before any lookup.
        assertThat(call("/idPage/skipNum", Map.of("category", " ", "skipNum", 5))).containsEntry("msg", "category is empty");
        assertThat(call("/idPage/skipNum", Map.of("category", "no-such-category", "skipNum", 5)))
                .containsEntry("msg", "找不到 category : no-such-category");

        perm = PermTypeEnum.SELECT;
        // SELECT may list but not skip.
        assertThat(call("/idPage/skipNum", Map.of("category", category, "skipNum", 5))).containsEntry("msg", "没有操作权限");
        assertThat(call("/idPage/listIds", Map.of("pageNum", 1))).containsEntry("code", 0);
        perm = null;
        // A null permission can't even list.
        assertThat(call("/idPage/listIds", Map.of("pageNum", 1))).containsEntry("msg", "没有查询权限");
    }

    @Test
    void envModeAnswersUnderHtmlIdConfig() {
        // Before env mode the /html/idConfig path has no handler.
        assertThat(rest.postForEntity("/html/idConfig/listIds", Map.of("pageNum", 1), String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // markEnvMode is static, so after it both paths answer for the rest of this JVM.
        IdResourceServlet.markEnvMode();
        assertThat(call("/html/idConfig/listIds", Map.of("pageNum", 1))).containsEntry("code", 0);
        // The configured prefix keeps working alongside the env path.
        assertThat(call("/idPage/listIds", Map.of("pageNum", 1))).containsEntry("code", 0);
    }
}
