window.testExtendHello = 'hello';
